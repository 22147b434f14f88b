/*
 * Moshi @Json names map the snake_case keys; the defaults are an empty list and a zero count.
 */
package id.garleria.android.data.model

import com.squareup.moshi.Json

data class RestContactsResponse(
    @Json(name = "contacts") val contacts: List<RestContactItem> = emptyList(),
    @Json(name = "count")    val count: Int = 0
)
