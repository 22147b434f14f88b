/*
 * Holds a decoded pending response, defaulting missing fields to empty and zero.
 */
package id.garleria.android.data.model

import com.squareup.moshi.Json

/**
 * count comes from JSON and is never checked against pending's size.
 */
data class RestPendingResponse(
    @param:Json(name = "pending") val pending: List<RestPendingItem> = emptyList(),
    @param:Json(name = "count") val count: Int = 0
)
