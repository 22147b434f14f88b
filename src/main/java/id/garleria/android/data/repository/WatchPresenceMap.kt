/*
 * Copies each presence map update into _availableUsers while the flow runs.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager

internal suspend fun ChatRepository.watchPresenceMap() {
    ErlangBackendManager.presenceMap.collect(PresenceMapCollector)
}
