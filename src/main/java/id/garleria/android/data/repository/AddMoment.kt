package id.garleria.android.data.repository

import id.garleria.android.BuildConfig
import id.garleria.android.data.model.User
import id.garleria.android.data.network.MomentRequest
import id.garleria.android.data.network.GarleriaApiClient

/** Persists a moment (feed post) to the backend. */
internal suspend fun ChatRepository.addMomentUpload(
        active: User,
        content: String,
        mediaUrl: String?,
        loc: String,
        lat: Double,
        lon: Double
    ) {
        // A failure is only logged as a warning, so the caller cannot tell whether the moment was
        // saved.
        try {
            val request = MomentRequest(
                authorId = active.id,
                authorName = active.displayName,
                authorAvatar = active.avatarUrl,
                content = content,
                mediaUrl = mediaUrl,
                location = loc,
                latitude = lat,
                longitude = lon
            )
            // A new client with the chat backend base URL is built on every call.
            val api = GarleriaApiClient(BuildConfig.CHAT_API_BASE_URL)
            api.postMoment(request)
        } catch (e: Exception) {
            android.util.Log.w("ChatRepository", "Failed to persist moment to VPS: ${e.message}")
        }

}
