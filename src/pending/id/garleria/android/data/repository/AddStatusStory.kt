package id.garleria.android.data.repository

import id.garleria.android.data.model.User
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.StatusRequest

/** Persists a status story to the backend. */
internal suspend fun ChatRepository.addStatusStory(active: User, caption: String, imageUrl: String?, bgGradient: Int) {
        // A failure is only logged as a warning, so the caller cannot tell whether the story was
        // saved.
        try {
            val request = StatusRequest(
                userId = active.id,
                userName = active.displayName,
                userAvatarUrl = active.avatarUrl,
                caption = caption,
                imageUrl = imageUrl,
                bgGradient = bgGradient
            )
            // A new client with a fixed base URL is built per call.
            val api = GarleriaApiClient("https://chat-backend.example")
            api.postStatus(request)
        } catch (e: Exception) {
            android.util.Log.w("ChatRepository", "Failed to persist status story to VPS: ${e.message}")
        }

}
