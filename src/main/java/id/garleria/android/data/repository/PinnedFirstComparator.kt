/*
 * Orders conversations by isPinned in reverse natural order, so pinned (true) ones precede
 * unpinned; equal flags return 0.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation
import java.util.Comparator
import kotlin.comparisons.compareValues

class PinnedFirstComparator<T> : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.isPinned, a.isPinned)
}
