/*
 * Runs ChatRepository's local features — chat through ChatViewModel, the wallet, moment paging and
 * disappearing messages — on the shared repository object, with StandInBackend started first. Each
 * chat test makes a contact with a random id and opens its own conversation through
 * getOrCreateConversationWithUser, so messages left by other tests on the same object do not mix
 * in. Timed behaviour, such as the simulated reply and the purge of expired messages, is checked
 * by polling the state flows with await.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.TransactionType
import id.garleria.android.data.model.User
import id.garleria.android.ui.viewmodel.ChatViewModel
import id.garleria.backend.StandInBackend
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's local jobs, called as the screens call them (through ChatViewModel where they do). */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    init {
        // Set the backend addresses before the repository's first use fixes the chat socket's
        StandInBackend.start()
    }

    private val repo = ChatRepository

    /**
     * A random 6-character id gives every test a new contact and a new conversation.
     */
    private fun contact(online: Boolean = true) =
        User(id = "u_${UUID.randomUUID().toString().take(6)}", username = "sari", displayName = "Sari", avatarUrl = "", isOnline = online)

    /**
     * orEmpty makes a conversation with no entry read as an empty list.
     */
    private fun messages(convId: String): List<Message> = repo.messagesByConversation.value[convId].orEmpty()

    /**
     * Blocks the calling thread, checking every 50 ms, and fails with the given label after the
     * timeout.
     */
    private fun await(timeoutMs: Long = 8000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun sentMessageIsReadAndAnsweredWithAQuote_andAReplyCarriesTheQuotedMessage() {
        val conv = repo.getOrCreateConversationWithUser(contact())
        val vm = ChatViewModel(conv)
        vm.sendTextMessage("Bagaimana progres fitur chat?")
        // The sent message is in the list as soon as sendTextMessage returns, and it is the only
        // one.
        val sent = messages(conv).single()
        assertTrue(repo.outboxQueue.value.any { it.id == sent.id })

        // The reply arrives later, so the test polls for the second message.
        await(what = "simulated reply") { messages(conv).size == 2 }
        val (mine, reply) = messages(conv)
        // By the time the reply arrives, the user's message is marked READ.
        assertEquals(MessageStatus.READ, mine.status)
        assertEquals(sent.id, reply.replyToId)
        assertEquals("Bagaimana progres fitur chat?", reply.replyToContent)
        // The reply becomes the conversation's preview text.
        assertEquals(reply.content, repo.conversations.value.first { it.id == conv }.lastMessage)

        // Replying fills the quote fields from the reply and then clears replyingTo.
        vm.setReplyingTo(reply)
        vm.sendTextMessage("Siap, terima kasih")
        val quoted = messages(conv).last()
        assertEquals(Triple(reply.id, reply.content, reply.senderName), Triple(quoted.replyToId, quoted.replyToContent, quoted.replyToSender))
        assertNull(vm.replyingTo.value)
    }

    @Test
    fun editStarReactAndDeleteAMessage() {
        val conv = repo.getOrCreateConversationWithUser(contact())
        val vm = ChatViewModel(conv)
        vm.sendTextMessage("draf")
        vm.sendTextMessage("hapus saya")
        val (first, second) = messages(conv)

        // In editing mode, the next send rewrites the first message instead of adding a new one.
        vm.setEditingMessage(first)
        vm.sendTextMessage("versi final")
        vm.toggleStarMessage(first.id)
        vm.toggleReaction(first.id, "👍")
        // A second reaction replaces the first, so only "❤️" remains.
        vm.toggleReaction(first.id, "❤️")
        var edited = messages(conv).first { it.id == first.id }
        assertEquals("versi final" to true, edited.content to edited.isEdited)
        assertTrue(edited.isStarred)
        assertEquals(listOf("❤️"), edited.reactions.map { it.emoji })
        // Toggling the same emoji again removes it.
        vm.toggleReaction(first.id, "❤️")

        // Deleting for everyone keeps the message with placeholder text, sets the flag and drops
        // its reactions; deleting only for the user removes the message from the list.
        vm.deleteMessage(first.id, forEveryone = true)
        vm.deleteMessage(second.id, forEveryone = false)
        edited = messages(conv).first { it.id == first.id }
        assertEquals("Pesan ini telah dihapus", edited.content)
        assertTrue(edited.deletedForEveryone && edited.reactions.isEmpty())
        assertFalse(messages(conv).any { it.id == second.id })
    }

    @Test
    fun walletMovesMoneyOnlyWithinTheBalance() {
        // Other tests change the shared balance, so every check is made relative to the starting
        // value.
        val start = repo.walletState.value.balance
        repo.topUp(100_000.0, "BCA")
        assertTrue(repo.transferMoney("Andi", 50_000.0, "sewa server"))
        assertTrue(repo.payQris("Warung Bu Siti", 25_000.0))
        assertTrue(repo.sendRedPacket("THR", 10_000.0, 2, ""))
        // +100,000 − 50,000 − 25,000 − 10,000 = +15,000.
        assertEquals(start + 15_000.0, repo.walletState.value.balance, 0.001)

        // Overdrafts, a zero payment, an oversized red packet and a negative top-up are all
        // refused and leave the balance unchanged.
        assertFalse(repo.transferMoney("Andi", start * 10, ""))
        assertFalse(repo.payQris("Warung", 0.0))
        assertFalse(repo.sendRedPacket("THR", start * 10, 5, ""))
        repo.topUp(-1.0, "BCA")
        assertEquals(start + 15_000.0, repo.walletState.value.balance, 0.001)
        // Transactions are listed newest first, and refused operations add none, so the first four
        // are the successful ones in reverse order; only the top-up is a credit.
        val txs = repo.walletTransactions.value.take(4)
        assertEquals(listOf(TransactionType.RED_PACKET, TransactionType.QRIS_PAY, TransactionType.TRANSFER, TransactionType.TOP_UP), txs.map { it.type })
        assertEquals(listOf(true, true, true, false), txs.map { it.isDebit })
    }

    @Test
    fun momentsLoadOnePageAtATime() {
        // Two loads are called back to back. Once loading settles, and after a further 500 ms, the
        // page stands at 2, so the page advanced once.
        repo.resetMomentsPagination()
        repo.loadNextMomentsPage()
        repo.loadNextMomentsPage()
        await(what = "page load") { !repo.isMomentsLoadingMore.value && repo.momentsPage.value > 1 }
        Thread.sleep(500)
        assertEquals(2, repo.momentsPage.value)
    }

    @Test
    fun ephemeralTimerIsAnnounced_andItsMessagesArePurgedOnExpiry() {
        val conv = repo.getOrCreateConversationWithUser(contact())
        // A 1-second timer adds an announcement message to the conversation.
        repo.setConversationEphemeralTimer(conv, 1)
        assertTrue(messages(conv).single().content.startsWith("⏱️ Pesan Sementara diaktifkan"))
        ChatViewModel(conv).sendTextMessage("rahasia")
        val secret = messages(conv).last()
        // A message sent under the timer is ephemeral and expires no more than 1000 ms after it is
        // sent.
        assertTrue(secret.isEphemeral && secret.expiresAt!! <= System.currentTimeMillis() + 1000)
        // The expired message must then be purged, within await's default 8 seconds.
        await(what = "purge") { messages(conv).none { it.id == secret.id } }
    }
}
