/*
 * Orders conversations newest first by comparing b's lastMessageTime against a's, reversing the
 * natural order.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation

internal object LastMessageTimeDescending1 : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int =
        b.lastMessageTime.compareTo(a.lastMessageTime)
}
