package id.garleria.backend

// STAND-IN: the server side of the app's two WebSockets on the stand-in backend's `/ws` (see
// StandInBackend.kt), told apart by their first frame: `{"type":"auth","action":"bind_session"}`
// opens a chat socket, anything else (the login_credentials frame, or a KEY_EXCHANGE sent before
// it) an "Erlang" socket. It relays chat, typing, receipts, reactions, KEY_EXCHANGE, contact
// invites and call signalling between connected users, keeps invites and contacts, and holds
// chat for users who are offline until they connect.

import id.garleria.backend.StandInBackend.string
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class StandInSocket(private val token: String?) : WebSocketListener() {
    private class Call(val id: String, val callerId: String, val calleeId: String)

    companion object {
        private val open = mutableListOf<StandInSocket>()
        private val offline = mutableMapOf<Pair<String, Boolean>, MutableList<String>>()
        private val members = mutableMapOf<String, MutableSet<String>>()
        private val messageSenders = mutableMapOf<String, String>()
        private val calls = mutableListOf<Call>()

        /** How many "Erlang" sockets a user has signed in on. */
        fun erlangSockets(userId: String) = synchronized(StandInBackend) { open.count { it.erlang == true && it.user?.userId == userId } }

        /** Closes a user's sockets as a server going away does (1001); the clients reconnect. */
        fun drop(userId: String) = synchronized(StandInBackend) {
            open.filter { it.user?.userId == userId }.forEach { it.socket.close(1001, "going_away") }
        }
    }

    private lateinit var socket: WebSocket
    private var erlang: Boolean? = null
    private var user: StandInBackend.User? = null
    private var jid: String? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        synchronized(StandInBackend) {
            val frame = StandInBackend.json.fromJson(text) ?: return
            val type = frame.string("type")
            if (erlang == null) {
                erlang = !(type == "auth" && frame.string("action") == "bind_session")
                open += this
            }
            if (erlang == true) onErlangFrame(type, frame, text) else onChatFrame(type, frame)
        }
    }

    // Answering the client's close frame ends the socket at once (else only the client's timeout does)
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

    private fun gone() {
        synchronized(StandInBackend) {
            if (open.remove(this) && erlang == true && jid != null) {
                erlangPeers().forEach { it.send("type" to "presence", "jid" to jid, "is_online" to false, "status" to "Offline") }
            }
        }
    }

    // ── Chat socket ──────────────────────────────────────────────────────────

    private fun onChatFrame(type: String, f: Map<String, Any?>) {
        if (type == "auth") {
            user = StandInBackend.tokens[f.string("token").ifBlank { token.orEmpty() }]
            val bound = user
            if (bound == null) socket.close(4001, "invalid_token")
            else offline.remove(bound.userId to false)?.forEach { held ->
                socket.send(held)
                // The held chat now reached its user: its sender hears that it was delivered
                val heldFrame = StandInBackend.json.fromJson(held) ?: return@forEach
                if (heldFrame.containsKey("msg_id")) open.filter { it.erlang == false && it.user?.userId == heldFrame.string("from") }
                    .forEach { it.send("type" to "chat_ack", "msg_id" to heldFrame.string("msg_id"), "status" to "delivered") }
            }
            return
        }
        val me = user ?: return
        val target = StandInBackend.findUser(f.string("to"))
        when (type) {
            "join" -> {
                members.getOrPut(f.string("conversation_id")) { mutableSetOf() } += me.userId
                send("type" to "joined", "conversation_id" to f.string("conversation_id"))
            }
            "typing" -> deliver(me, f.string("to"), false, "type" to "typing", "conversation_id" to me.userId, "from" to me.userId)
            "ping" -> send("type" to "pong", "server_ts" to System.currentTimeMillis())
            "contact_invite" -> if (target != null) {
                val data = f["data"] as? Map<*, *>
                me.avatar = data?.get("sender_avatar") as? String ?: me.avatar
                StandInBackend.invites += StandInBackend.Invite(f.string("id"), me.userId, target.userId, System.currentTimeMillis())
                deliver(me, target.userId, false, "type" to "contact_invite", "id" to f.string("id"), "from" to me.userId,
                    "body" to f.string("body"), "data" to data)
            }
            "contact_accept" -> {
                val invite = StandInBackend.invites.firstOrNull { it.requestId == f.string("id") && it.toId == me.userId } ?: return
                StandInBackend.invites.remove(invite)
                val now = System.currentTimeMillis()
                StandInBackend.contacts.getOrPut(me.userId) { mutableListOf() } += StandInBackend.Contact(invite.fromId, invite.requestId, now)
                StandInBackend.contacts.getOrPut(invite.fromId) { mutableListOf() } += StandInBackend.Contact(me.userId, invite.requestId, now)
                deliver(me, invite.fromId, false, "type" to "contact_accept", "id" to invite.requestId, "from" to me.userId,
                    "body" to f.string("body"), "data" to f["data"])
            }
            "call_offer" -> if (target != null) {
                val call = Call("call_" + UUID.randomUUID().toString().take(8), me.userId, target.userId)
                calls += call
                deliver(me, target.userId, false, "type" to "call_offer", "id" to call.id, "from" to me.userId,
                    "data" to mapOf("call_id" to call.id, "from" to me.userId, "sdp" to f.string("sdp"),
                        "call_type" to f.string("call_type"), "caller_name" to me.displayName, "caller_avatar" to me.avatar))
            }
            "call_answer", "call_reject", "call_end", "ice_candidate" -> {
                // The caller knows no call id (its offer carried none): its own latest call is meant
                val call = calls.firstOrNull { it.id == f.string("call_id") }
                    ?: calls.lastOrNull { it.callerId == me.userId || it.calleeId == me.userId } ?: return
                if (type == "call_reject" || type == "call_end") calls.remove(call)
                val data = f.filterKeys { it in setOf("sdp", "reason", "candidate", "sdp_mid", "sdp_mline_index") } +
                    mapOf("call_id" to call.id, "from" to me.userId)
                deliver(me, if (call.callerId == me.userId) call.calleeId else call.callerId, false,
                    "type" to type, "id" to call.id, "from" to me.userId, "data" to data)
            }
            else -> if (f.containsKey("text")) {
                // A chat message: its "type" is the message kind; the receiver reads the kind from data
                val id = f.string("id")
                val delivered = deliver(me, f.string("to"), true, "type" to "chat_message", "id" to id, "msg_id" to id,
                    "from" to me.userId, "body" to f.string("text"), "media_url" to f.string("media_url"),
                    "media_meta" to f.string("media_meta"), "server_ts" to System.currentTimeMillis(),
                    "data" to mapOf("type" to type, "from" to me.userId))
                send("type" to "chat_ack", "msg_id" to id, "status" to if (delivered) "delivered" else "sent")
            }
        }
    }

    // To a user (a direct chat, filed under the sender at the other end), or to the other members
    // of a joined conversation; chat for a user who is offline waits for their next bind
    private fun deliver(me: StandInBackend.User, to: String, keep: Boolean, vararg fields: Pair<String, Any?>): Boolean {
        val target = StandInBackend.findUser(to)
        val frame = if (target != null) mapOf(*fields) else mapOf(*fields) + ("conversation_id" to to)
        val ids = target?.let { setOf(it.userId) } ?: members[to].orEmpty() - me.userId
        val text = StandInBackend.json.toJson(frame)
        var reached = false
        for (id in ids) {
            val sockets = open.filter { it.erlang == false && it.user?.userId == id }
            sockets.forEach { it.socket.send(text) }
            reached = reached || sockets.isNotEmpty()
            if (sockets.isEmpty() && keep) {
                offline.getOrPut(id to false) { mutableListOf() } += StandInBackend.json.toJson(frame + ("type" to "offline_chat"))
            }
        }
        return reached
    }

    // ── "Erlang" socket ──────────────────────────────────────────────────────

    private fun onErlangFrame(type: String, f: Map<String, Any?>, text: String) {
        val conv = f.string("conversation_id")
        when (type) {
            "login_credentials" -> login(f)
            "KEY_EXCHANGE" -> {
                members.getOrPut(conv) { mutableSetOf() } += setOf(f.string("from"), f.string("to"))
                toJid(f.string("to"), text, keep = true)
            }
            "chat_message" -> {
                members.getOrPut(conv) { mutableSetOf() } += setOf(f.string("from"), f.string("to"))
                messageSenders[f.string("id")] = f.string("from")
                val delivered = toJid(f.string("to"), text, keep = true)
                send("type" to "chat_ack", "id" to f.string("id"), "conversation_id" to conv,
                    "status" to if (delivered) "persisted_mnesia" else "queued_offline", "timestamp" to System.currentTimeMillis())
            }
            "delivery_ack" -> messageSenders[f.string("message_id")]?.let {
                toJid(it, StandInBackend.json.toJson(f + ("type" to "delivery_receipt")), keep = false)
            }
            "read_receipt" -> messageSenders[f.string("message_id")]?.let { toJid(it, text, keep = false) }
                ?: if (f.containsKey("to")) toJid(f.string("to"), text, false) else toMembers(conv, text)
            "typing", "reaction", "call_reject", "call_end" -> if (f.containsKey("to")) toJid(f.string("to"), text, false) else toMembers(conv, text)
            "call_offer" -> toJid(f.string("to"), text, keep = false)
            "join_topic" -> members.getOrPut(conv) { mutableSetOf() } += f.string("jid")
            "leave_topic" -> members[conv]?.remove(f.string("jid"))
            "heartbeat", "ping" -> send("type" to "pong", "ts" to f["ts"])
        }
    }

    // By token from the app's login, else by the user's name and password
    private fun login(f: Map<String, Any?>) {
        val byName = StandInBackend.findUser(f.string("username")) ?: StandInBackend.findUser(f.string("user_id"))
        user = StandInBackend.tokens[f.string("token").ifBlank { token.orEmpty() }]
            ?: byName?.takeIf { it.password == f.string("password") }
        if (user == null) {
            socket.close(4001, "invalid_credentials")
            return
        }
        jid = f.string("jid")
        erlangPeers().forEach {
            it.send("type" to "presence", "jid" to jid, "is_online" to true, "status" to "Online")
            send("type" to "presence", "jid" to it.jid, "is_online" to true, "status" to "Online")
        }
        offline.remove(user!!.userId to true)?.forEach { socket.send(it) }
    }

    private fun erlangPeers() = open.filter { it !== this && it.erlang == true && it.jid != null }

    private fun toJid(to: String, text: String, keep: Boolean): Boolean {
        val target = StandInBackend.findUser(to)
        val sockets = open.filter { it.erlang == true && (it.jid == to || (target != null && it.user === target)) }
        sockets.forEach { it.socket.send(text) }
        if (sockets.isEmpty() && keep && target != null) offline.getOrPut(target.userId to true) { mutableListOf() } += text
        return sockets.isNotEmpty()
    }

    private fun toMembers(conv: String, text: String) {
        members[conv].orEmpty().filter { it != jid }.forEach { toJid(it, text, keep = false) }
    }

    private fun send(vararg fields: Pair<String, Any?>) {
        socket.send(StandInBackend.json.toJson(mapOf(*fields)))
    }
}
