/*
 * Orders messages by ascending timestamp, for sorting APIs that take a java.util.Comparator.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Message

class MessageTimestampComparator : java.util.Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(a.timestamp, b.timestamp)
}
