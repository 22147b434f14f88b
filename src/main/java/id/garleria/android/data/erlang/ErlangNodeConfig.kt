package id.garleria.android.data.erlang

import id.garleria.android.BuildConfig

// ═════════════════════════════════════════════════════════════════════════
// Node Configuration
// ═════════════════════════════════════════════════════════════════════════

data class ErlangNodeConfig(
    val serverHost: String = BuildConfig.ERLANG_HOST,
    val serverPort: Int = BuildConfig.ERLANG_PORT,
    val protocol: ErlangProtocol = ErlangProtocol.COWBOY_WEBSOCKET,
    val nodeName: String = "otpnode@messenger.example",
    val magicCookie: String = "YOUR_ERLANG_COOKIE",
    val useSsl: Boolean = BuildConfig.ERLANG_SSL,
    val autoReconnect: Boolean = true,
    val pingIntervalMs: Long = 10000L,
    val baseWsUrl: String = BuildConfig.ERLANG_WS_URL
) {
    val host: String get() = serverHost
    val port: Int get() = serverPort
    val cookie: String get() = magicCookie
    /**
     * An empty serverHost falls back to the default domain.
     */
    val jidDomain: String get() = if (serverHost.isNotEmpty()) serverHost else "messenger.example"

    // Endpoint WebSocket Cowboy Erlang; built from host and port when no base URL is set
    val endpointUrl: String
        get() {
            // baseWsUrl has a non-empty default, so the host and port branch only runs when it is
            // set to "".
            if (baseWsUrl.isNotEmpty()) return baseWsUrl
            val protocolScheme = if (useSsl) "wss" else "ws"
            val portStr = if ((useSsl && serverPort == 443) || (!useSsl && serverPort == 80)) "" else ":$serverPort"
            return "$protocolScheme://$serverHost$portStr/ws"
        }

    // True when the WebSocket endpoint is a developer machine (loopback or the emulator's host alias)
    fun isLocalDevEndpoint(): Boolean =
        listOf("127.0.0.1", "10.0.2.2", "localhost").any { endpointUrl.contains(it) }
}
