/*
 * Sorts conversations newest first by lastMessageTime.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation

/**
 * Orders conversations by lastMessageTime, newest first.
 */
internal class GetOrCreateLastMessageComparator : Comparator<Conversation> {
    /**
     * Passing b before a reverses the natural order, so a null time sorts last.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.lastMessageTime, a.lastMessageTime)
}
