/*
 * Immutable catalog entry; category defaults to empty and imageUrl may be null.
 */
package id.garleria.android.data.model

data class PartnerCatalogItem(
    val id: String, val name: String, val price: Double, val description: String,
    val category: String = "", val imageUrl: String? = null
)
