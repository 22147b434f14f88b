/*
 * Hands each reaction event from the backend flow to ReactionCollector, suspending while
 * collecting.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager

internal suspend fun collectReactions() {
    ErlangBackendManager.reactionFlow.collect(ReactionCollector)
}
