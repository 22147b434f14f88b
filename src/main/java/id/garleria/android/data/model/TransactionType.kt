package id.garleria.android.data.model

/**
 * TRANSACTION TYPES
 * Categories of wallet transactions.
 */
enum class TransactionType {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
     */
    TRANSFER,   // Standard peer-to-peer transfer
    QRIS_PAY,   // QRIS scan payment
    RED_PACKET, // Red packet distribution
    SPLIT_BILL, // Group bill split
    TOP_UP      // Wallet top up
}
