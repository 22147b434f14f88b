package id.garleria.android.data.repository

import android.util.Log
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.StatusStory
import id.garleria.android.data.model.User
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatRepository private constructor() {

    companion object {
        private val TAG = "ChatRepository"
        private val scope = CoroutineScope(Dispatchers.Default + Job())
        private val _availableUsers = MutableStateFlow<List<User>>(emptyList())
        private val _currentUser = MutableStateFlow(defaultUsers[0])
        private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
        private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
        private val _statusStories = MutableStateFlow<List<StatusStory>>(emptyList())
        private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())

        /**
         * User sentinel awal sebelum login. Hanya untuk state kosong; bukan data login.
         */
        private val unauthenticatedUser: User

    }

    fun switchActiveUser(user: User) {
        _currentUser.value = user
    }

    fun updateProfile(displayName: String, bio: String, phone: String, avatarUrl: String) {
        val current = _currentUser.value
        val nDisplay = displayName.trim().takeIf { it.isNotEmpty() } ?: current.displayName
        val nBio = bio.trim().takeIf { it.isNotEmpty() } ?: current.bio
        val nPhone = phone.trim().takeIf { it.isNotEmpty() } ?: current.phone
        val nAvatar = avatarUrl.trim().takeIf { it.isNotEmpty() } ?: current.avatarUrl

        val updatedUser = current.copy(
            displayName = nDisplay,
            bio = nBio,
            phone = nPhone,
            avatarUrl = nAvatar
        )

        // Update active user
        _currentUser.value = updatedUser

        // Update in available users registry
        _availableUsers.update { list ->
            list.map { if (it.id == updatedUser.id) updatedUser else it }
        }

        // Update sender name in historical messages
        _messagesByConversation.update { map ->
            map.mapValues { (_, msgs) ->
                msgs.map { msg ->
                    if (msg.senderId == updatedUser.id) {
                        msg.copy(senderName = nDisplay)
                    } else msg
                }
            }
        }
    }


    fun verifyUserIdentity(nik: String, faceVerified: Boolean = true): Boolean {
        val current = _currentUser.value
        val cleanNik = nik.trim()
        if (cleanNik.length < 16) return false // NIK must be at least 16 characters

        val updatedUser = current.copy(
            isFaceVerified = faceVerified,
            nik = cleanNik,
            verifiedAt = if (faceVerified) System.currentTimeMillis() else null
        )

        _currentUser.value = updatedUser
        _availableUsers.update { list ->
            list.map { if (it.id == updatedUser.id) updatedUser else it }
        }
        return true
    }

    fun login(identifier: String, displayName: String? = null, phone: String? = null, avatarUrl: String? = null): User {
        val cleanId = identifier.trim()
        val existingUser = _availableUsers.value.find {
            it.username.equals(cleanId, ignoreCase = true) ||
                it.phone == cleanId ||
                it.id == cleanId ||
                it.displayName.equals(cleanId, ignoreCase = true)
        }

        if (existingUser != null) {
            _currentUser.value = existingUser
            return existingUser
        }

        // Auto-generate details for new user
        val generatedUsername = cleanId.lowercase().replace(" ", "_").replace("+", "")
        val generatedDisplayName = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: cleanId
        val generatedPhone = phone?.trim()?.takeIf { it.isNotEmpty() } ?: if (cleanId.startsWith("+") || cleanId.all { it.isDigit() || it == '-' }) cleanId else "+62 812-9988-7766"
        val generatedAvatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() } ?: ""

        val newUser = User(
            id = "user_" + UUID.randomUUID().toString().take(6),
            username = generatedUsername,
            displayName = generatedDisplayName,
            avatarUrl = generatedAvatarUrl,
            bio = "Pengguna baru GARLERIA 🇮🇩",
            phone = generatedPhone,
            isOnline = true,
            status = "Online"
        )

        _availableUsers.update { list -> list + newUser }
        _currentUser.value = newUser
        return newUser
    }

    /**
     * Sinkronisasi sesi Erlang/OTP BEAM ke dalam Repository GARLERIA.
     */
    fun loginWithErlang(session: id.garleria.android.data.erlang.ErlangSession): User {
        val generatedId = session.userId
        val email = session.jid
        val displayName = session.displayName
        val avatarUrl = ""
        val generatedPhone = "+62 812-3456-7890"

        // Pastikan WebSocket client Bearer token menyala setelah login backend berhasil.
        if (session.authToken.isNotBlank()) {
            try {
                id.garleria.android.data.network.GarleriaWebSocketClient.getInstance().connect(session.authToken)
            } catch (e: Exception) {
                Log.e(TAG, "Error connecting GarleriaWebSocketClient in loginWithErlang: ${e.message}", e)
            }
            syncContactsFromErlang(session.authToken, generatedId)
        }

        // Check if user already exists in registry
        val existingUser = _availableUsers.value.find { it.id == generatedId || it.username == session.username }
        if (existingUser != null) {
            val updated = existingUser.copy(
                displayName = displayName,
                avatarUrl = avatarUrl,
                bio = "Erlang/OTP BEAM Node (${session.nodeName}) ⚡",
                isOnline = true,
                status = "Online (BEAM)",
                email = email
            )
            _availableUsers.update { list -> list.map { if (it.id == existingUser.id) updated else it } }
            _currentUser.value = updated
            return updated
        } else {
            val newUser = User(
                id = generatedId,
                username = session.username,
                displayName = displayName,
                avatarUrl = avatarUrl,
                bio = "Erlang/OTP BEAM Node (${session.nodeName}) ⚡",
                phone = generatedPhone,
                isOnline = true,
                status = "Online (BEAM)",
                email = email
            )
            if (!session.isGuestOrMock()) {
                _availableUsers.value = listOf(newUser)
                _conversations.value = emptyList()
                _messagesByConversation.value = emptyMap()
                _statusStories.value = emptyList()
                _callRecords.value = emptyList()
            } else {
                _availableUsers.update { list -> list + newUser }
            }
            _currentUser.value = newUser
            return newUser
        }
    }

    /**
     * Sinkronisasi kontak otomatis dari REST API Erlang BEAM Node.
     */
    fun syncContactsFromErlang(token: String, currentUserId: String) {
        Log.d(TAG, "syncContactsFromErlang START: user=$currentUserId tokenLen=${token.length}")
        if (token.isBlank()) {
            Log.w(TAG, "syncContactsFromErlang SKIP: token blank")
            return
        }
        scope.launch(Dispatchers.IO) {
            try {
                syncContactsFromErlangWork(token, currentUserId)
            } catch (e: Exception) {
                Log.e(TAG, "Error sinkronisasi kontak dari Erlang: ${e.message}", e)
            }
        }
    }

    /**
     * Membersihkan data dummy lama: hanya pengguna aktif yang disisakan.
     */
    fun clearDummyData() {
        val curr = _currentUser.value
        _availableUsers.value = listOf(curr)
        _conversations.value = emptyList()
        _messagesByConversation.value = emptyMap()
        _statusStories.value = emptyList()
        _callRecords.value = emptyList()
    }

    fun getUnauthenticatedUser(): User = unauthenticatedUser

    fun logout(context: android.content.Context? = null) {
        // Putus koneksi ke backend Erlang.
        id.garleria.android.data.erlang.ErlangBackendManager.disconnect()
        // Hapus sesi yang tersimpan di TokenStore.
        context?.let { id.garleria.android.data.network.TokenStore(it).clearSession() }
        _currentUser.value = unauthenticatedUser
        _availableUsers.value = listOf(unauthenticatedUser)
        _conversations.value = emptyList()
        _messagesByConversation.value = emptyMap()
        _statusStories.value = emptyList()
        _callRecords.value = emptyList()
    }

}
