package id.garleria.android.data.repository

import id.garleria.android.data.model.User
import id.garleria.android.data.network.MomentRequest
import id.garleria.android.data.network.GarleriaApiClient

/** Persists a moment (feed post) to the backend. */
internal suspend fun ChatRepository.addMoment(
        active: User,
        content: String,
        mediaUrl: String?,
        loc: String?,
        lat: Double,
        lon: Double
    ) {
        // A failure is only logged as a warning, so the caller cannot tell whether the moment was
        // saved.
        try {
            val request = MomentRequest(
                userId = active.id,
                userName = active.displayName,
                userAvatarUrl = active.avatarUrl,
                content = content,
                mediaUrl = mediaUrl,
                location = loc,
                lat = lat,
                lon = lon
            )
            // A new client with a fixed base URL is built on every call.
            val api = GarleriaApiClient("https://chat-backend.example")
            api.postMoment(request)
        } catch (e: Exception) {
            android.util.Log.w("ChatRepository", "Failed to persist moment to VPS: ${e.message}")
        }

}
