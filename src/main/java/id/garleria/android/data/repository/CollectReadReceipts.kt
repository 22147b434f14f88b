/*
 * Hands each read receipt from the backend flow to ReadReceiptCollector, suspending while
 * collecting.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager

internal suspend fun collectReadReceipts() {
    ErlangBackendManager.readReceiptFlow.collect(ReadReceiptCollector)
}
