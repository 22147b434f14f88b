/*
 * Fetches moments near a coordinate from the API client and turns each into a MomentPost, using
 * fallbacks for blank or zero fields. Moments that have already expired are dropped, and the rest
 * are merged into the moments flow newest first. A null response returns early without changing
 * state, and exceptions are logged and swallowed.
 */
package id.garleria.android.data.repository

import android.util.Log
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.network.GarleriaApiClient
import kotlinx.coroutines.flow.update

/**
 * Fetch moments from the server and merge them into the local
 * `_moments` StateFlow.
 *
 * Expired moments are dropped. Deduplicates by moment id; moments
 * already present locally are kept as they are.
 */
internal suspend fun ChatRepository.syncMomentsRemote(
    lat: Double,
    lon: Double,
    token: String?
) {
    try {
        val apiClient = GarleriaApiClient()
        Log.d("ChatRepository", "syncMomentsFromErlang: fetching moments lat=$lat lon=$lon")
        val remoteMoments = apiClient.fetchMoments(lat, lon, token)
        if (remoteMoments == null) {
            Log.w("ChatRepository", "syncMomentsFromErlang: fetch returned null")
            return
        }
        Log.d("ChatRepository", "syncMomentsFromErlang: got ${remoteMoments.size} moments from server")

        // One shared value of now feeds the fallback timestamp, the default expiry and the expiry
        // filter, so all three agree.
        val now = System.currentTimeMillis()
        val mapped = remoteMoments.map { mri ->
            val avatarUrl = mri.authorAvatar.ifBlank { "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=200" }
            val authorName = mri.authorName.ifBlank { "Pengguna GARLERIA" }
            MomentPost(
                id = mri.id,
                authorId = mri.authorId,
                authorName = authorName,
                authorAvatar = avatarUrl,
                content = mri.content,
                mediaUrl = mri.mediaUrl.takeIf { it.isNotBlank() },
                timestamp = if (mri.timestamp > 0) mri.timestamp * 1000L else now,
                0,
                false,
                emptyList(),
                location = mri.location.takeIf { it.isNotBlank() },
                latitude = if (mri.latitude != 0.0) mri.latitude else lat,
                longitude = if (mri.longitude != 0.0) mri.longitude else lon,
                isRealPicCamera = true,
                expiresAt = if (mri.expiresAt > 0) mri.expiresAt * 1000L else now + 24 * 60 * 60 * 1000L,
                0,
                0,
                0,
                false,
                false,
                trustScore = mri.trustScore,
                0,
                false,
            )
        }.filter { moment -> moment.expiresAt > now }

        _moments.update { currentMoments ->
            val localIds = currentMoments.map { it.id }.toSet()
            // Local moments win when ids clash, so server changes to a moment that is already
            // stored are not applied here. The combined list is then re-sorted by timestamp,
            // newest first.
            val fresh = mapped.filter { it.id !in localIds }
            (fresh + currentMoments).sortedByDescending { it.timestamp }
        }
        // mapped.size counts every unexpired remote moment, including any skipped as duplicates.
        Log.d("ChatRepository", "syncMomentsFromErlang: merged ${mapped.size} remote + ${_moments.value.size} total")
    } catch (e: Exception) {
        Log.e("ChatRepository", "syncMomentsFromErlang error: ${e.message}", e)
    }
}
