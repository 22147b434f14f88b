/*
 * Immutable wallet snapshot whose defaults supply a balance, account number, payment QR string and
 * reward points.
 */
package id.garleria.android.data.model

data class WalletState(
    val balance: Double = 1250000.0, // Default balance is IDR 1,250,000
    val accountNumber: String = "0812-3456-7890",
    val isVerified: Boolean = true,
    val qrCodeString: String = "GARLERIA-PAY:081234567890:PENGGUNA",
    val pointsReward: Int = 1250
)
