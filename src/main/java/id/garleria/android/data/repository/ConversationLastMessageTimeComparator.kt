/*
 * Orders conversations newest first by their last message time.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation

class ConversationLastMessageTimeComparator : Comparator<Conversation> {
    /**
     * Passing b before a reverses the natural order, so later times sort first.
     */
    override fun compare(a: Conversation, b: Conversation): Int = compareValues(b.lastMessageTime, a.lastMessageTime)
}
