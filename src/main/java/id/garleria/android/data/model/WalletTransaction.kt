package id.garleria.android.data.model

/**
 * Rekaman transaksi ekonomi virtual pengguna.
 */
data class WalletTransaction(
    val id: String,
    val type: TransactionType,
    val title: String,
    val subtitle: String,
    val amount: Double,
    val isDebit: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val status: String = "Berhasil"
)
