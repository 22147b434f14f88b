/*
 * Hands each ack event from the backend flow to AckCollector, suspending while collecting.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager

internal suspend fun collectAcks() {
    ErlangBackendManager.ackFlow.collect(AckCollector)
}
