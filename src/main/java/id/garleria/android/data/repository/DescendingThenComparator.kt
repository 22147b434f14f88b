/*
 * Sorts conversations by the base comparator and only on its ties falls back to lastMessageTime
 * descending, so the newer chat comes first.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation
import java.util.Comparator
import kotlin.comparisons.compareValues

class DescendingThenComparator<T>(
    private val baseComparator: Comparator<Conversation>,
) : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        val result = baseComparator.compare(a, b)
        return if (result != 0) result else compareValues(b.lastMessageTime, a.lastMessageTime)
    }
}
