/*
 * Runs the app's Room database under Robolectric through the same repository, DAO and view-model
 * entry points the app calls, then reads back what landed in the tables. Each test instance takes
 * the database from AppDatabase.getInstance and builds a BranchRepository on its branch DAO, so
 * rows written by one path are read by the other. Before each test the main dispatcher is replaced
 * with Unconfined, and it is restored after, so view-model coroutines start in place while
 * runBlocking waits on their results.
 */
package id.garleria.android.data.local

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import id.garleria.android.data.local.entity.BranchEntity
import id.garleria.android.data.local.entity.MomentEntity
import id.garleria.android.data.repository.BranchRepository
import id.garleria.android.ui.viewmodel.BranchCreationState
import id.garleria.android.ui.viewmodel.BranchViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's one Room database on a real SQLite file, through the entries the app calls. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * Serves both as the database's context and as the APPLICATION_KEY value the view-model
     * factory reads in the first test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getInstance(app)
    private val repo = BranchRepository(db.branchDao())

    /**
     * Unconfined makes work launched on Dispatchers.Main run in the calling thread instead of
     * being queued, so createBranch makes progress while the test is blocked in runBlocking.
     */
    @Before fun mainDispatcher() = Dispatchers.setMain(Dispatchers.Unconfined)

    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * Only the id, chat id and status vary between branches; the title is built from the id, so
     * "b1" gets "Tugas b1".
     */
    private fun branch(id: String, chatId: String, status: String = "OPEN") =
        BranchEntity(id, chatId, "Tugas $id", status, 0, "user-1", 1_000L, 0)

    @Test
    fun createBranchFromViewModelThenLinkAndUnlinkMessages() = runBlocking {
        // The messages are inserted with raw SQL, giving m1 and m2 timestamps 1 and 2 so their
        // order is fixed. The statement passes nine positional values, so it breaks if the
        // messages table's column list changes.
        for ((id, ts) in listOf("m1" to 1L, "m2" to 2L)) {
            db.openHelper.writableDatabase.execSQL(
                "INSERT INTO messages VALUES (?, 'chat-a', 'user-1', 'Budi', 'halo', ?, NULL, 0, 0)", arrayOf(id, ts)
            )
        }
        val extras = MutableCreationExtras().apply { set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, app) }
        val vm = BranchViewModel.Factory.create(BranchViewModel::class.java, extras)
        // The title has spaces around it and the assertion below expects "Rilis v2", so the
        // trimming is part of what is checked.
        vm.createBranch("chat-a", "  Rilis v2 ", "user-7", listOf("m1", "m2"))
        // first suspends until a Success state appears; if none comes within 5 seconds,
        // withTimeout throws and the test fails.
        val created = withTimeout(5_000) { vm.creationState.first { it is BranchCreationState.Success } }
        val branchId = (created as BranchCreationState.Success).createdBranchId

        // single() also asserts that chat-a holds exactly one branch.
        val stored = repo.getBranchesByChatId("chat-a").first().single()
        // totalMessagesCount is 2 because both m1 and m2 were linked when the branch was created.
        assertEquals(listOf(branchId, "Rilis v2", "user-7", 2), listOf(stored.id, stored.title, stored.createdBy, stored.totalMessagesCount))
        assertEquals(listOf("m1", "m2"), repo.getMessagesByBranchId(branchId).first().map { it.id })

        // After unlinking m1 only m2 is left, and the branch's count falls from 2 to 1, so the
        // stored count follows the links.
        repo.unlinkMessagesFromBranch(listOf("m1"), branchId)
        assertEquals(listOf("m2"), repo.getMessagesByBranchId(branchId).first().map { it.id })
        assertEquals(1, repo.getBranchesByChatId("chat-a").first().single().totalMessagesCount)
    }

    @Test
    fun progressClampsAndBranchesSplitIntoActiveAndCompleted() = runBlocking {
        // b3 starts with the status "selesai", while b1 and b2 keep the default "OPEN".
        listOf(branch("b1", "chat-b"), branch("b2", "chat-b"), branch("b3", "chat-b", status = "selesai"))
            .forEach { repo.insertBranch(it) }
        // Both values fall outside 0..100. The test expects b1 to be clamped to 100 and b2 to 0.
        repo.updateBranchProgress("b1", 150)
        repo.updateBranchProgress("b2", -5)

        val categorized = repo.getCategorizedBranches("chat-b").first()
        // Only b2 remains active. b1 moves to completed once its clamped progress reaches 100, and
        // b3 is completed because of its status, even at progress 0.
        assertEquals(listOf("b2" to 0), categorized.active.map { it.id to it.progressPercent })
        // The result is compared as a set because the test does not fix the order of the completed
        // list.
        assertEquals(setOf("b1" to 100, "b3" to 0), categorized.completed.map { it.id to it.progressPercent }.toSet())
    }

    @Test
    fun momentsReadNewestFirstAndExpiredOnesArePurged() = runBlocking {
        val dao = db.momentDao()
        // Only "old" has an expiry, at 2000. "new" leaves expiresAt at its default.
        dao.insertMoments(listOf(
            MomentEntity(id = "old", authorId = "u1", authorName = "Budi", content = "pagi", timestamp = 1_000L, expiresAt = 2_000L),
            MomentEntity(id = "new", authorId = "u2", authorName = "Sari", content = "siang", timestamp = 5_000L)
        ))
        // Rows come back newest first: timestamp 5000 before 1000.
        assertEquals(listOf("new", "old"), dao.getAllMoments().map { it.id })
        // At time 3000, "old" (expiring at 2000) is past its expiry and is deleted; the call
        // returns the deleted count, 1.
        assertEquals(1, dao.purgeExpiredMoments(currentTime = 3_000L))
        // Reading through the Flow confirms that the purge is visible to observers, not just in
        // the returned count.
        assertEquals(listOf("new"), dao.getAllMomentsFlow().first().map { it.id })
    }
}
