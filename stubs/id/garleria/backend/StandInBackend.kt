package id.garleria.backend

// STAND-IN: a small working replacement for the app's backend, which can't be had here (the REST
// API, the "Erlang" HTTP login, the chat WebSocket and the "Erlang" WebSocket). It runs on okhttp's
// mockwebserver on one loopback port, keeps its state in memory and does the real work: accounts
// with passwords and e-mailed OTP codes, tokens, contacts and invites, moments, statuses, auto-reply
// rules, prekeys and uploaded media (REST here), relaying between connected users (StandInSockets.kt).

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.sqrt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StandInBackend {
    class User(val userId: String, val email: String, val username: String, val password: String, val displayName: String) {
        var verified = false
        var avatar = ""
    }
    class Invite(val requestId: String, val fromId: String, val toId: String, val createdAt: Long)
    class Contact(val userId: String, val requestId: String, val since: Long)
    class Rule(val id: String, val keyword: String, val reply: String)
    class Media(val mimeType: String, val bytes: ByteArray)

    // The state; every access holds `this` as lock
    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, User>()
    val mailbox = mutableMapOf<String, MutableList<String>>()
    val otpCodes = mutableMapOf<String, String>()
    val invites = mutableListOf<Invite>()
    val contacts = mutableMapOf<String, MutableList<Contact>>()
    val moments = mutableListOf<Map<String, Any?>>()
    val statuses = mutableListOf<Map<String, Any?>>()
    val groupMetadata = mutableMapOf<String, MutableMap<String, Any?>>()
    val autoReplyRules = mutableMapOf<String, MutableList<Rule>>()
    val prekeys = mutableMapOf<String, String>()
    val media = mutableMapOf<String, Media>()

    /** The update server's routes; tests and the run publish a version through it. */
    val updates = UpdateServer()
    private val extraHandlers = CopyOnWriteArrayList<(RecordedRequest) -> MockResponse?>()
    private var server: MockWebServer? = null
    internal val json = Moshi.Builder().build()
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    /** Starts the stand-in once per JVM (later calls reuse the running one), points the app at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse =
                        extraHandlers.firstNotNullOfOrNull { it(request) } ?: updates(request) ?: route(request)
                }
                start(InetAddress.getByName("127.0.0.1"), 0)
            }
        }
        pointAppAtStandIn()
        return baseUrl
    }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.port}"

    /** Sets the system properties BuildConfig reads the backend addresses from. */
    fun pointAppAtStandIn() {
        val port = server!!.port
        System.setProperty("garleria.api.url", baseUrl)
        System.setProperty("garleria.chat.api.url", baseUrl)
        System.setProperty("garleria.ws.url", "ws://127.0.0.1:$port/ws")
        System.setProperty("garleria.erlang.host", "127.0.0.1")
        System.setProperty("garleria.erlang.port", port.toString())
        System.setProperty("garleria.erlang.ssl", "false")
        System.setProperty("garleria.erlang.ws.url", "ws://127.0.0.1:$port/ws")
        System.setProperty("garleria.update.url", "$baseUrl/api/app/version")
    }

    /** Adds a route tried before the stand-in's own; it answers null for requests it doesn't serve. */
    fun addHandler(handler: (RecordedRequest) -> MockResponse?) {
        extraHandlers += handler
    }

    /** The last OTP code mailed to [email], as the user would read it from the mail. */
    fun otpFor(email: String): String? = synchronized(this) { mailbox[email.lowercase()]?.lastOrNull() }

    /** A user by id, garleria code, username, e-mail or jid (the part before '@'). */
    fun findUser(key: String?): User? = synchronized(this) {
        if (key.isNullOrBlank()) return null
        val k = key.lowercase()
        users.firstOrNull { it.verified && (it.userId == k || it.email == k || it.username == k) }
            ?: if (k.contains('@')) findUser(k.substringBefore('@')) else null
    }

    private fun route(req: RecordedRequest): MockResponse = synchronized(this) {
        val url = req.requestUrl!!
        val path = url.encodedPath
        val me = req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val body = if (req.bodySize > 0 && req.getHeader("Content-Type")?.startsWith("application/json") == true) {
            json.fromJson(req.body.readUtf8()) ?: emptyMap()
        } else emptyMap()
        val needsUser = path.startsWith("/api/enterprise") || path.startsWith("/api/crypto") ||
            path.startsWith("/api/contacts") || path == "/api/media/upload"
        when {
            path == "/ws" -> MockResponse().withWebSocketUpgrade(StandInSocket(url.queryParameter("token")))
            needsUser && me == null -> reply(401, "error" to "unauthorized")
            path == "/api/auth/register/init" -> registerInit(body)
            path == "/api/auth/register/verify" -> verify(body)
            path == "/api/auth/register" -> register(body)
            path == "/api/auth/login" -> login(body)
            path == "/api/status" && req.method == "POST" -> {
                statuses += body + ("created_at" to System.currentTimeMillis())
                reply(201, "status" to "ok")
            }
            path == "/api/moment" && req.method == "POST" -> postMoment(body)
            path == "/api/moment" -> nearbyMoments(url.queryParameter("lat")!!.toDouble(), url.queryParameter("lon")!!.toDouble())
            path.startsWith("/api/groups/") && req.method == "PUT" -> {
                groupMetadata.getOrPut(path.split("/")[3]) { mutableMapOf() }.putAll(body)
                reply(200, "status" to "ok")
            }
            path.startsWith("/api/enterprise/auto-reply") -> autoReply(req.method!!, path, body, me!!)
            path == "/api/crypto/prekey" -> {
                prekeys[me!!.userId] = json.toJson(body)
                reply(200, "status" to "ok")
            }
            path.startsWith("/api/crypto/prekey/") ->
                prekeys[path.substringAfterLast('/')]?.let { MockResponse().setBody(it) } ?: reply(404, "error" to "not_found")
            path == "/api/contacts" -> contactList(me!!)
            path == "/api/contacts/pending" -> pendingList(me!!)
            path == "/api/media/upload" -> upload(req)
            path.startsWith("/media/") -> media[path.split("/")[2]]
                ?.let { MockResponse().setHeader("Content-Type", it.mimeType).setBody(Buffer().write(it.bytes)) }
                ?: reply(404, "error" to "not_found")
            else -> reply(404, "error" to "no_route")
        }
    }

    private fun registerInit(body: Map<String, Any?>): MockResponse {
        val email = body.string("email").lowercase()
        if (email.isBlank() || body.string("password").isBlank()) return reply(400, "error" to "email_and_password_required")
        if (findUser(email) != null) return reply(409, "error" to "email_already_registered")
        users.removeAll { it.email == email }
        users += User(newUserId(), email, body.string("username").ifBlank { email }.lowercase(), body.string("password"),
            body.string("display_name").ifBlank { email.substringBefore('@') })
        val code = (100000..999999).random().toString()
        otpCodes[email] = code
        mailbox.getOrPut(email) { mutableListOf() } += code
        return reply(200, "status" to "pending_verification", "email" to email)
    }

    private fun verify(body: Map<String, Any?>): MockResponse {
        val email = body.string("email").lowercase()
        val user = users.firstOrNull { it.email == email && !it.verified }
        if (user == null || otpCodes[email] != body.string("otp_code")) return reply(400, "error" to "invalid_otp")
        user.verified = true
        otpCodes.remove(email)
        return session(user, "verified")
    }

    private fun register(body: Map<String, Any?>): MockResponse {
        val name = body.string("username").lowercase()
        if (name.isBlank() || body.string("password").isBlank()) return reply(400, "error" to "username_and_password_required")
        if (findUser(name) != null) return reply(409, "error" to "username_taken")
        val user = User(newUserId(), body.string("email").ifBlank { name }.lowercase(), name, body.string("password"),
            body.string("display_name").ifBlank { name })
        user.verified = true
        users += user
        return session(user, "registered")
    }

    // Takes the app's login ({identifier, username, email, password}) and the Erlang login ({user_id, password})
    private fun login(body: Map<String, Any?>): MockResponse {
        val id = body.string("identifier").ifBlank { body.string("username") }.ifBlank { body.string("email") }
            .ifBlank { body.string("user_id") }
        val user = findUser(id) ?: findUser(id.removePrefix("user_"))
        // A phone number's first Erlang login registers it, with its two-step PIN as the password
        if (user == null && body.string("identifier").isBlank() && id.isNotBlank() && body.string("password").isNotBlank()) {
            return register(mapOf("username" to id.removePrefix("user_"), "password" to body.string("password")))
        }
        if (user == null || user.password != body.string("password")) return reply(401, "error" to "invalid_credentials")
        return session(user, "ok")
    }

    private fun session(user: User, status: String): MockResponse {
        val token = "tok_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return reply(200, "status" to status, "token" to token, "user_id" to user.userId, "pin" to user.userId,
            "garleria_code" to user.userId, "email" to user.email)
    }

    private fun newUserId(): String = generateSequence { (10000000..99999999).random().toString() }
        .first { id -> users.none { it.userId == id } }

    private fun postMoment(body: Map<String, Any?>): MockResponse {
        if (body.string("author_id").isBlank()) return reply(400, "error" to "author_required")
        val now = System.currentTimeMillis() / 1000
        moments += body + mapOf("id" to "mom_${moments.size + 1}", "timestamp" to now, "expires_at" to now + 24 * 3600)
        return reply(201, "status" to "ok")
    }

    // Live moments within 50 km, newest first; times in seconds
    private fun nearbyMoments(lat: Double, lon: Double): MockResponse {
        val now = System.currentTimeMillis() / 1000
        val near = moments.filter { m ->
            val dLat = (m["latitude"] as Number).toDouble() - lat
            val dLon = ((m["longitude"] as Number).toDouble() - lon) * cos(Math.toRadians(lat))
            (m["expires_at"] as Long) > now && sqrt(dLat * dLat + dLon * dLon) * 111.2 <= 50.0
        }.sortedByDescending { it["timestamp"] as Long }
        return reply(200, "status" to "ok", "data" to near)
    }

    private fun autoReply(method: String, path: String, body: Map<String, Any?>, me: User): MockResponse {
        val rules = autoReplyRules.getOrPut(me.userId) { mutableListOf() }
        return when (method) {
            "POST" -> {
                if (body.string("keyword").isBlank()) return reply(400, "error" to "keyword_required")
                val rule = Rule("ar_" + UUID.randomUUID().toString().take(8), body.string("keyword"), body.string("reply"))
                rules += rule
                reply(201, "status" to "ok", "id" to rule.id)
            }
            "GET" -> reply(200, "data" to rules.map { mapOf("id" to it.id, "keyword" to it.keyword, "reply" to it.reply, "enabled" to true) })
            "DELETE" -> if (rules.removeIf { it.id == path.substringAfterLast('/') }) reply(200, "status" to "ok") else reply(404, "error" to "not_found")
            else -> reply(405, "error" to "method_not_allowed")
        }
    }

    private fun contactList(me: User): MockResponse {
        val list = contacts[me.userId].orEmpty().mapNotNull { c ->
            users.firstOrNull { it.userId == c.userId }?.let {
                mapOf("user_id" to it.userId, "username" to it.username, "display_name" to it.displayName,
                    "avatar" to it.avatar, "request_id" to c.requestId, "since" to c.since)
            }
        }
        return reply(200, "contacts" to list, "count" to list.size)
    }

    private fun pendingList(me: User): MockResponse {
        val list = invites.filter { it.toId == me.userId }.mapNotNull { inv ->
            users.firstOrNull { it.userId == inv.fromId }?.let {
                mapOf("request_id" to inv.requestId, "from_user_id" to it.userId, "from_username" to it.username,
                    "from_display_name" to it.displayName, "from_avatar" to it.avatar, "created_at" to inv.createdAt)
            }
        }
        return reply(200, "pending" to list, "count" to list.size)
    }

    private fun upload(req: RecordedRequest): MockResponse {
        val boundary = req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return reply(400, "error" to "multipart_required")
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val id = UUID.randomUUID().toString().replace("-", "").take(16)
                val fileName = disposition.substringAfter("filename=\"", "file").substringBefore('"')
                media[id] = Media(part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
                return reply(201, "status" to "ok", "url" to "/media/$id/$fileName")
            }
        }
        return reply(400, "error" to "file_part_missing")
    }

    internal fun reply(code: Int, vararg fields: Pair<String, Any?>): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toJson(mapOf(*fields)))

    internal fun Map<String, Any?>.string(key: String): String = (this[key] as? String).orEmpty()
}
