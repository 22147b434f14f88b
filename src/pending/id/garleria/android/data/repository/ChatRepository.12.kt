package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.model.StatusStory
import id.garleria.android.data.model.TransactionType
import id.garleria.android.data.model.WalletState
import id.garleria.android.data.model.WalletTransaction
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.TokenStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object ChatRepository {
    private var appContext: Context? = null

    private val scope = CoroutineScope(Dispatchers.Default + Job())

    // 1. Data States (Observable Flows)
    private val _currentUser = MutableStateFlow(defaultUsers[0])

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())

    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())

    // 10 & 13. Status Stories State (24 Hour Auto-Expiry)
    private val _statusStories = MutableStateFlow<List<StatusStory>>(emptyList())

    // Panggilan masuk yang sedang menunggu jawaban
    private val _incomingCall = MutableStateFlow<IncomingCallData?>(null)

    fun declineIncomingCall() {
        // With no pending call, nothing is cleared and no reject is sent.
        val incoming = _incomingCall.value ?: return
        // The pending call is cleared before the reject is sent, so observers drop it even if
        // sending throws.
        _incomingCall.value = null
        GarleriaWebSocketClient.getInstance().sendCallReject(incoming.callId, "user_declined")
    }

    fun addStatusStory(caption: String, imageUrl: String? = null, bgGradient: Int = 0) {
        val user = _currentUser.value
        val currentTime = System.currentTimeMillis()
        // The story expires 86,400,000 ms (24 × 60 × 60 × 1000) after creation. It starts as
        // viewed because it is the user's own story.
        val story = StatusStory(
            id = "story_${UUID.randomUUID().toString().take(6)}",
            userId = user.id,
            userName = user.displayName,
            userAvatar = user.avatarUrl,
            caption = caption,
            imageUrl = imageUrl,
            bgGradient = bgGradient,
            createdAt = currentTime,
            expiresAt = currentTime + (24 * 60 * 60 * 1000L), // 24 Hours
            isViewed = true,
            viewCount = 0,
            viewedBy = emptyList()
        )
        // The local list is updated before the async request, so the new story appears at the top
        // right away whatever that request does.
        _statusStories.update { listOf(story) + it }

        // Propagasi cerita status secara asinkron
        scope.launch {
            addStatusStoryRequest(user, caption, imageUrl, bgGradient)
        }
    }

    fun deleteStatusStory(storyId: String) {
        // An unknown id leaves the list unchanged.
        _statusStories.update { list -> list.filter { it.id != storyId } }
    }

    fun markStoryAsViewed(storyId: String) {
        // Only the matching story changes, and an unknown id is a no-op.
        _statusStories.update { list ->
            list.map { if (it.id == storyId) it.copy(isViewed = true) else it }
        }
    }

    // 3. Wallet States
    private val _walletState = MutableStateFlow(WalletState(balance = 1_750_000.0, iban = "0812-3456-7890", hasPin = true))
    private val _walletTransactions = MutableStateFlow<List<WalletTransaction>>(emptyList())

    // 4. Moments Feed State (Geofence 5KM Radius)
    private val _moments = MutableStateFlow<List<MomentPost>>(emptyList())
    private val _userLatitude = MutableStateFlow(-6.1834) // Jakarta Pusat
    private val _userLongitude = MutableStateFlow(106.8251)
    private val _userLocationName = MutableStateFlow("Jl. Sabang, Jakarta Pusat")
    private val _lastMomentUploadByUser = MutableStateFlow<Map<String, Long>>(emptyMap())
    // 11. Chat Export/Backup Manager
    fun exportChatTranscript(conversationId: String): Pair<String, String> {
        // An unknown conversation yields two empty strings. A known one with no messages still
        // gets headers with a count of 0.
        val conversation = _conversations.value.find { it.id == conversationId } ?: return Pair("", "")
        val messages = _messagesByConversation.value[conversationId] ?: emptyList()

        // One device-locale formatter serves both outputs, so the text and JSON timestamps match
        // in format.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        val txtBuilder = StringBuilder()
        txtBuilder.append("=== GARLERIA Export: ${conversation.name} ===\n")
        txtBuilder.append("Diekspor pada: ${dateFormat.format(Date())}\n")
        txtBuilder.append("Total pesan: ${messages.size}\n\n")

        messages.forEach { msg ->
            val timeStr = dateFormat.format(Date(msg.timestamp))
            txtBuilder.append("[$timeStr] ${msg.senderName}: ")
            when (msg.type) {
                MessageType.IMAGE -> txtBuilder.append("[FOTO] ${msg.content}")
                MessageType.VIDEO -> txtBuilder.append("[VIDEO] ${msg.content}")
                // Files and voice notes export mediaMeta, not content.
                MessageType.FILE -> txtBuilder.append("[DOKUMEN] ${msg.mediaMeta}")
                MessageType.VOICE -> txtBuilder.append("[PESAN SUARA] ${msg.mediaMeta}")
                MessageType.TEXT -> txtBuilder.append(msg.content)
                MessageType.LOCATION -> txtBuilder.append("[LOKASI] ${msg.content}")
                MessageType.CONTACT -> txtBuilder.append("[KONTAK] ${msg.content}")
                MessageType.SYSTEM -> txtBuilder.append("[SISTEM] ${msg.content}")
            }
            if (msg.isEdited) txtBuilder.append(" (diedit)")
            txtBuilder.append("\n")
        }

        // JSON Format Backup
        val jsonBuilder = StringBuilder()
        jsonBuilder.append("{\n")
        jsonBuilder.append("  \"chatName\": \"${conversation.name}\",\n")
        jsonBuilder.append("  \"exportedAt\": \"${dateFormat.format(Date())}\",\n")
        jsonBuilder.append("  \"messageCount\": ${messages.size},\n")
        jsonBuilder.append("  \"messages\": [\n")
        messages.forEachIndexed { index, msg ->
            jsonBuilder.append("    {\"id\": \"${msg.id}\", \"sender\": \"${msg.senderName}\", \"content\": \"${msg.content.replace("\"", "\\\"")}\", \"timestamp\": ${msg.timestamp}}")
            // Every entry except the last gets a comma, so zero messages leave an empty array.
            if (index < messages.size - 1) jsonBuilder.append(",")
            jsonBuilder.append("\n")
        }
        jsonBuilder.append("  ]\n}")

        return Pair(txtBuilder.toString(), jsonBuilder.toString())
    }

    // 5. Wallet Handlers
    fun transferMoney(toContactName: String, amount: Double, note: String): Boolean {
        // Zero, negative and over-balance amounts are refused with no change. An amount equal to
        // the balance is accepted and leaves 0.
        if (amount <= 0 || _walletState.value.balance < amount) return false

        _walletState.update { it.copy(balance = it.balance - amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.TRANSFER,
            title = "Transfer ke $toContactName",
            subtitle = if (note.isNotBlank()) "Catatan: $note" else "Transfer Saldo GARLERIA",
            amount = amount,
            isDeduct = true,
            timestamp = System.currentTimeMillis()
        )
        // New transactions are prepended, so the list stays newest first.
        _walletTransactions.update { listOf(tx) + it }
        return true
    }

    fun payQris(merchantName: String, amount: Double): Boolean {
        if (amount <= 0 || _walletState.value.balance < amount) return false

        _walletState.update { it.copy(balance = it.balance - amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.QRIS_PAY,
            title = "Bayar QRIS - $merchantName",
            subtitle = "Pembayaran QRIS Merchant Terverifikasi",
            amount = amount,
            isDeduct = true,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
        return true
    }

    fun sendRedPacket(title: String, amount: Double, packetCount: Int, greeting: String): Boolean {
        if (amount <= 0 || _walletState.value.balance < amount) return false

        _walletState.update { it.copy(balance = it.balance - amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.RED_PACKET,
            title = "Bagi THR: $title ($packetCount Amplop)",
            subtitle = greeting.ifBlank { "Semoga berkah & bermanfaat!" },
            amount = amount,
            isDeduct = true,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
        return true
    }

    fun splitBill(groupName: String, totalAmount: Double, personCount: Int) {
        // With zero or negative personCount the whole total is shown per person. For example,
        // 300,000 over 3 gives 100,000, printed as "Rp 300.000" and "Rp 100.000" because German
        // grouping uses dots.
        val amountPerPerson = if (personCount > 0) totalAmount / personCount else totalAmount
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.SPLIT_BILL,
            title = "Split Bill: $groupName",
            subtitle = "Total Rp %,.0f dibagi $personCount (Rp %,.0f/orang)".format(java.util.Locale.GERMAN, totalAmount, amountPerPerson),
            amount = amountPerPerson,
            isDeduct = false,
            timestamp = System.currentTimeMillis()
        )
        // The split is only logged as a non-deducting entry, and the wallet balance is left
        // untouched.
        _walletTransactions.update { listOf(tx) + it }
    }

    fun topUp(amount: Double, bankName: String) {
        // Non-positive top-ups are ignored silently, with no balance change or log entry.
        if (amount <= 0) return
        _walletState.update { it.copy(balance = it.balance + amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.TOP_UP,
            title = "Top-Up dari $bankName",
            subtitle = "Virtual Account Berhasil Diterima",
            amount = amount,
            isDeduct = false,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
    }

    // 6. Moments Feed Handlers (Geofence 5KM Calculation)
    /**
     * Menghitung jarak dalam Kilometer (KM) antara dua titik koordinat Latitude/Longitude menggunakan Haversine Formula.
     */
    fun calculateDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // c is the central angle in radians, so one degree of latitude gives about 6371 × π/180 ≈
        // 111.2 km.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }
    /**
     * Memperbarui koordinat pengguna saat ini.
     */
    fun setUserLocation(lat: Double, lon: Double, name: String) {
        _userLatitude.value = lat
        _userLongitude.value = lon
        _userLocationName.value = name
    }
    /**
     * Filter Moments yang lokasinya berada di dalam radius <= 5.0 KM dari [viewerLat] / [viewerLon].
     */
    fun getMomentsWithinGeofence5Km(
        viewerLat: Double = _userLatitude.value,
        viewerLon: Double = _userLongitude.value
    ): List<MomentPost> {
        val currentTime = System.currentTimeMillis()
        // The default viewer coordinates are read from the location flows on each call, so they
        // follow the last setUserLocation.
        return _moments.value.filter { post ->
            // Filter A: Belum Kadaluarsa
            if (currentTime >= post.expiresAt) return@filter false

            // Filter B: Geofencing 5.0 KM
            val distance = calculateDistanceKm(viewerLat, viewerLon, post.latitude, post.longitude)
            // The boundary is inclusive, so a post at exactly 5.0 km is kept.
            distance <= 5.0
        }
    }
    /**
     * User Cooldown Timer: Mengecek apakah pengguna masih dalam masa tunggu 1 jam (3600000 ms) posting Moment.
     * Mengembalikan Pair(isAllowed, remainingTimeMs)
     */
    fun checkMomentUploadCooldown(userId: String = _currentUser.value.id): Pair<Boolean, Long> {
        val context = appContext
        // Until appContext is set, only the in-memory map counts, because the stored value is
        // treated as 0.
        val lastPostTimePref = if (context != null) TokenStore(context).getLastMomentTimestamp() else 0L
        val lastPostTimeMap = _lastMomentUploadByUser.value[userId] ?: 0L
        // The persisted timestamp is read without a user id, while the in-memory map is keyed by
        // user. The later of the two wins, so a post recorded in either source starts the
        // cooldown.
        val lastPostTime = max(lastPostTimePref, lastPostTimeMap)

        // A user with no recorded post in either source may post immediately.
        if (lastPostTime <= 0L) return Pair(true, 0L)

        val currentTime = System.currentTimeMillis()
        val elapsed = currentTime - lastPostTime
        val cooldownTime = 60 * 60 * 1000L // 1 Jam

        if (elapsed >= cooldownTime) {
            return Pair(true, 0L)
        } else {
            // If the last post was 40 minutes ago, elapsed is 2,400,000 ms and remaining is
            // 3,600,000 − 2,400,000 = 1,200,000 ms (20 minutes).
            val remaining = cooldownTime - elapsed
            return Pair(false, remaining)
        }
    }

}
