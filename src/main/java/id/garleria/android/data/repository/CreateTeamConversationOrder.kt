/*
 * Sorts conversations by lastMessageTime in descending order, so the most recent come first.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation

class CreateTeamConversationOrder : Comparator<Conversation> { override fun compare(a: Conversation, b: Conversation) = compareValues(b.lastMessageTime, a.lastMessageTime) }
