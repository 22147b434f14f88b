package id.garleria.android.data.model

/**
 * USER MODEL
 * Represents a user on GARLERIA.
 */
data class User(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val pin: String = "",      // Contact designation (shown uppercase)
    val bio: String = "Menggunakan GARLERIA 🇮🇩",
    val phone: String = "+62 812-3456-7890",
    val isOnline: Boolean = false,
    val lastSeenText: String = "Online",
    val email: String? = null, // Opsional
    val isIdentityVerified: Boolean = true, // Digital verification badge marker (default verified)
    val nik: String? = null,   // Nomor Induk Kependudukan (NIK) KTP untuk KYC
    val faceVerifiedAt: Long? = null // Timestamp registrasi biometrik/selfie wajah
) {
    /**
     * Returns the uppercase identifier shown for this user.
     * Uses the pin field if set, else fallbacks to the first 8 characters of the User ID.
     */
    fun getDisplayPin(): String {
        // A blank or whitespace-only pin falls back to the id, cut to 8 characters: "abc123xyz9"
        // gives "ABC123XY". Kotlin's uppercase() ignores the device locale, so the result is the
        // same everywhere.
        return pin.ifBlank { if (id.length <= 8) id else id.take(8) }.uppercase()
    }
}
