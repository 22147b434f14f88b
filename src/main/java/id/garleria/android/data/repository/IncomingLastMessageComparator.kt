package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation

/** Orders conversations by lastMessageTime, newest first, so the latest chat is on top. */
internal class IncomingLastMessageComparator : Comparator<Conversation> {
    /**
     * Swapping b and a gives descending order, and equal times compare as 0.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.lastMessageTime, a.lastMessageTime)
}
