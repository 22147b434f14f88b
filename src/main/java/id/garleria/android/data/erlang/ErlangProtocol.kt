/*
 * Lists the supported server protocols, each pairing a display label with its default port and a
 * short description.
 */
package id.garleria.android.data.erlang

enum class ErlangProtocol(val label: String, val defaultPort: Int, val description: String) {
    COWBOY_WEBSOCKET("Cowboy WebSocket (OTP)", 8080, "Koneksi WebSocket real-time ke web server Erlang Cowboy / Gun"),
    EJABBERD_XMPP("ejabberd / MongooseIM", 5222, "Server messaging XMPP skala masif berbasis Erlang/OTP"),
    OTP_DISTRIBUTED_NODE("BEAM Distributed Node", 4369, "Komunikasi node Erlang EPMD / gen_server distributed cluster")
}
