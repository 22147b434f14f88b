package id.garleria.android.data.repository

import id.garleria.android.BuildConfig
import id.garleria.android.data.model.User
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.StatusRequest

/** Persists a status story to the backend. */
internal suspend fun ChatRepository.addStatusStoryRequest(active: User, caption: String, imageUrl: String?, bgGradient: Int) {
        // A failure is only logged as a warning, so the caller cannot tell whether the story was
        // saved.
        try {
            val request = StatusRequest(
                userId = active.id,
                userName = active.displayName,
                userAvatar = active.avatarUrl,
                caption = caption,
                imageUrl = imageUrl,
                bgGradient = bgGradient
            )
            // A new client with the chat backend base URL is built per call.
            val api = GarleriaApiClient(BuildConfig.CHAT_API_BASE_URL)
            api.postStatus(request)
        } catch (e: Exception) {
            android.util.Log.w("ChatRepository", "Failed to persist status story to VPS: ${e.message}")
        }

}
