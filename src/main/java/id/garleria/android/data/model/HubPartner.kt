package id.garleria.android.data.model

/**
 * Mewakili partner yang terintegrasi di GARLERIA HUB.
 */
data class HubPartner(
    val id: String,
    val name: String,
    val garleriaUsername: String,
    val userId: String, // UID pemilik akun Partner
    val category: String,
    val description: String,
    val address: String,
    val phone: String,
    val avatarUrl: String,
    val coverUrl: String? = null,
    val rating: Float = 4.9f,
    val reviewCount: Int = 120,
    val operatingHours: String = "08.00 - 21.00 WIB",
    val isVerified: Boolean = true,
    val isOfficialAccount: Boolean = true,
    val catalog: List<PartnerCatalogItem> = emptyList(),
    val registrationDate: Long = System.currentTimeMillis()
)
