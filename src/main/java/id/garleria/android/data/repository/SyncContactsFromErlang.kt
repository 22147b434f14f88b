/*
 * Pulls accepted contacts and pending contact invites from the REST API client and folds them into
 * the repository's user list and pending-request flow. Contacts are fetched first, then invites,
 * each with its own request using the same token. A null or empty response leaves that piece of
 * state untouched. Any exception is logged and swallowed by the single outer catch, so a contact
 * fetch that throws also skips the invite fetch.
 */
package id.garleria.android.data.repository

import android.util.Log
import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.model.ContactRequestStatus
import id.garleria.android.data.model.User
import id.garleria.android.data.network.GarleriaApiClient
import kotlinx.coroutines.flow.update

/**
 * Fetch contacts and pending invites from the Erlang REST API
 * and sync them into the repository's state.
 */
internal suspend fun ChatRepository.syncContactsFromErlangWork(token: String, currentUserId: String) {
    try {
        val apiClient = GarleriaApiClient()

        // Fetch accepted contacts
        Log.d("ChatRepository", "syncContactsFromErlang: fetching contacts...")
        val contactsResp = apiClient.fetchContacts(token)
        // The count is logged as -1 when the response itself is null, which tells it apart from a
        // real empty list.
        Log.d("ChatRepository", "syncContactsFromErlang: contactsResp=${contactsResp != null} count=${contactsResp?.count ?: -1}")
        // A null response and an empty list are handled alike: the current user list is kept as it
        // is, so contacts missing from the server are not removed locally here.
        if (contactsResp != null && contactsResp.contacts.isNotEmpty()) {
            val erlangContacts = contactsResp.contacts.map { item ->
                User(
                    id = item.userId,
                    username = item.username,
                    displayName = item.displayName.ifBlank { item.username },
                    avatarUrl = item.avatar.ifBlank { "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=200" },
                    bio = "Menggunakan GARLERIA 🇮🇩",
                    isOnline = false,
                    lastSeenText = "Offline",
                    email = item.username.takeIf { it.contains("@") },
                )
            }
            // Merge with existing users: keep local data, add Erlang contacts
            _availableUsers.update { current ->
                // Always keep local user first
                val localUser = current.find { it.id == currentUserId }
                // Users that the server also returned are dropped from the local tail, so the
                // server's copy replaces them and ids stay unique. For example, current [me, A, B]
                // with server [B, C] becomes [me, B, C, A].
                val others = current.filter { u -> u.id != currentUserId && erlangContacts.none { it.id == u.id } }
                // listOfNotNull omits the current user when it is not yet in the list. The server
                // list is also filtered so the current user never appears twice.
                listOfNotNull(localUser) + erlangContacts.filter { it.id != currentUserId } + others
            }
            Log.d("ChatRepository", "Synced ${erlangContacts.size} contacts from Erlang REST API")
        } else {
            Log.d("ChatRepository", "Synced 0 contacts from Erlang REST API")
        }

        // Fetch pending invites
        Log.d("ChatRepository", "syncContactsFromErlang: fetching pending...")
        val pendingResp = apiClient.fetchPendingContacts(token)
        Log.d("ChatRepository", "syncContactsFromErlang: pendingResp=${pendingResp != null} count=${pendingResp?.count ?: -1}")
        if (pendingResp != null && pendingResp.pending.isNotEmpty()) {
            val pendingInvites = pendingResp.pending.map { item ->
                ContactRequest(
                    requestId = item.requestId,
                    senderId = item.fromUserId,
                    senderName = item.fromDisplayName.ifBlank { item.fromUsername },
                    senderAvatar = item.fromAvatar.ifBlank { "https://i.pravatar.cc/150?u=${item.fromUserId}" },
                    status = ContactRequestStatus.PENDING,
                    timestamp = if (item.createdAt > 0) item.createdAt else System.currentTimeMillis(),
                )
            }
            // Invites are only appended, never replaced or removed. A request id that is already
            // present keeps its existing entry and status.
            _pendingContactRequests.update { current ->
                val existingIds = current.map { it.requestId }.toSet()
                current + pendingInvites.filter { it.requestId !in existingIds }
            }
            // This logs the server's total, which includes any invites skipped because they were
            // already present.
            Log.d("ChatRepository", "Synced ${pendingResp.pending.size} pending contact invites from Erlang")
        } else {
            Log.d("ChatRepository", "Synced 0 pending contact invites from Erlang")
        }
    } catch (e: Exception) {
        Log.e("ChatRepository", "syncContactsFromErlang ERROR: ${e.message}", e)
    }
}
