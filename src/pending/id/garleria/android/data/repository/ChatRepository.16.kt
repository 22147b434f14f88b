package id.garleria.android.data.repository

import id.garleria.android.data.model.AutoReplyCategory
import id.garleria.android.data.model.AutoReplyEngineConfig
import id.garleria.android.data.model.AutoReplyMatchType
import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.model.AutoReplyScope
import id.garleria.android.data.model.BranchStatus
import id.garleria.android.data.model.ChatBranch
import id.garleria.android.data.model.ChecklistItem
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.StoragePolicySettings
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds all chat state in memory as StateFlows; every write goes through update or value
 * assignment, so collectors always see a whole new list rather than a mutated one.
 */
object ChatRepository {
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * The session starts as the first entry of defaultUsers, so that collection must not be empty
     * when this object is first touched.
     */
    private val _currentUser = MutableStateFlow(defaultUsers[0])

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())

    fun requestTeamExtension(conversationId: String): Boolean {
        val currentUser = _currentUser.value
        // Send an alert message in the team chat to request extension
        sendMessage(
            conversationId,
            "📢 Permintaan Perpanjangan: ${currentUser.displayName} meminta pemimpin tim untuk memperpanjang siklus hidup tim kerja.",
            MessageType.SYSTEM
        )
        return true
    }

    fun terminateTeam(conversationId: String): Boolean {
        val currentUser = _currentUser.value
        // Set from inside the update lambda and read after it. A MutableStateFlow update may rerun
        // its lambda when writes collide, so the flag reflects that lambda having matched at least
        // once.
        var isTeamFound = false
        val now = System.currentTimeMillis()
        // Atomically update conversation to mark team as expired/actively closed
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId && it.teamMetadata != null) {
                    isTeamFound = true
                    val closedMeta = it.teamMetadata.copy(
                        expiresAt = now - 1000L,
                        isClosed = true
                    )
                    it.copy(
                        lastMessage = "Siklus hidup tim kerja telah ditutup oleh ${currentUser.displayName}.",
                        teamMetadata = closedMeta
                    )
                } else it
            }
        }

        // The system message is sent outside the update lambda so that it goes out once, and only
        // when a conversation with team metadata matched.
        if (isTeamFound) {
            // Send informative message in team room
            sendMessage(
                conversationId,
                "🛑 Pemimpin tim (${currentUser.displayName}) telah mengakhiri siklus hidup tim kerja ini.",
                MessageType.SYSTEM
            )
        }
        return isTeamFound
    }

    // ---------------------------------------------------------------------------
    // CHAT BRANCHES / THREADS / COLLABORATION BOARDS (TOPICS)
    // ---------------------------------------------------------------------------

    private val _branches = MutableStateFlow<List<ChatBranch>>(emptyList())
    val branches: StateFlow<List<ChatBranch>> = _branches.asStateFlow()

    fun createBranch(
        conversationId: String,
        sourceMessageId: String? = null,
        title: String,
        description: String = "",
        assignedMembers: List<String> = emptyList(),
        customChecklistTitles: List<String>? = null
    ): ChatBranch {
        val currentUser = _currentUser.value
        // Eight characters of a random UUID, for example "branch_3f2a9c1e". Checklist ids below
        // use six.
        val branchId = "branch_${UUID.randomUUID().toString().take(8)}"

        val defaultTasks = listOf(
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Planning", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Action", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Doing", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Implementation", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Correction", false)
        )

        // A null or empty title list both fall back to the five default stages. Each custom title
        // becomes one unchecked item, in the given order, and duplicates are kept.
        val checklist = if (customChecklistTitles.isNullOrEmpty()) {
            defaultTasks
        } else {
            customChecklistTitles.map { listTitle ->
                ChecklistItem(
                    id = "cl_${UUID.randomUUID().toString().take(6)}",
                    title = listTitle,
                    isCompleted = false
                )
            }
        }

        // With no members given, the creator alone is assigned, by display name rather than id.
        val assignees = if (assignedMembers.isEmpty()) listOf(currentUser.displayName) else assignedMembers

        val branch = ChatBranch(
            id = branchId,
            conversationId = conversationId,
            sourceMessageId = sourceMessageId,
            title = title,
            description = description,
            createdById = currentUser.id,
            createdByName = currentUser.displayName,
            assignees = assignees,
            checklist = checklist
        )

        // Prepended, so the newest branch comes first in the list.
        _branches.update { current -> listOf(branch) + current }

        // Send informational message in parent chat related to branch creation
        sendMessage(
            conversationId,
            "🎯 Topik/Branch Tugas baru dibuat: '$title' [Status: Kerjakan (To Do) • 0% selesai]. Anggota dapat melaporkan dan menceklist progress tugas.",
            MessageType.SYSTEM
        )

        return branch
    }

    fun toggleChecklistItem(branchId: String, itemId: String): Boolean {
        val currentUser = _currentUser.value

        // Captured from the update lambda so the progress message can be sent after the state
        // write, not inside a lambda that may rerun.
        var updatedBranch: ChatBranch? = null

        _branches.update { list ->
            list.map { branch ->
                if (branch.id == branchId) {
                    val updatedChecklist = branch.checklist.map { item ->
                        if (item.id == itemId) {
                            val willComplete = !item.isCompleted
                            item.copy(
                                isCompleted = willComplete,
                                completedBy = if (willComplete) currentUser.displayName else null,
                                completedAt = if (willComplete) System.currentTimeMillis() else null
                            )
                        } else {
                            item
                        }
                    }
                    val b = branch.copy(checklist = updatedChecklist)
                    updatedBranch = b
                    b
                } else {
                    branch
                }
            }
        }

        // The message is sent whenever the branch id matches, even if no item had itemId. An
        // unknown branch id sends nothing, but the method still returns true.
        updatedBranch?.let { branch ->
            // Auto-send progress alert report
            val percent = branch.progressPercentage
            val statusText = branch.statusDisplay
            sendMessage(
                branch.conversationId,
                "✅ Pembaruan Tugas '${branch.title}': Progres saat ini $statusText ($percent%) dilaporkan oleh ${currentUser.displayName}.",
                MessageType.SYSTEM
            )
        }
        return true
    }

    fun updateBranchStatus(branchId: String, newStatus: BranchStatus) {
        // An unknown branch id leaves the list unchanged.
        _branches.update { list ->
            list.map { branch ->
                if (branch.id == branchId) {
                    branch.copy(status = newStatus)
                } else {
                    branch
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // STORAGE & RETENTION POLICY
    // ---------------------------------------------------------------------------
    private val _storagePolicy = MutableStateFlow(StoragePolicySettings())
    val storagePolicy: StateFlow<StoragePolicySettings> = _storagePolicy.asStateFlow()

    fun updateStoragePolicy(settings: StoragePolicySettings) {
        // Replaces the whole settings object; fields are not merged.
        _storagePolicy.value = settings
    }

    fun claimSharedInboxChat(conversationId: String, adminName: String) {
        // An unknown id leaves the conversations unchanged, but the claim message below is still
        // sent to that id.
        _conversations.update { convs ->
            convs.map { c ->
                if (c.id == conversationId) {
                    c.copy(
                        isClaimed = true,
                        claimedBy = adminName,
                        lastMessage = "Obrolan sedang ditangani oleh: $adminName"
                    )
                } else c
            }
        }
        sendMessage(
            conversationId,
            "👤 Obrolan ini telah diambil alih dan sedang ditangani oleh: $adminName (Mencegah dobel balas antar admin).",
            MessageType.SYSTEM
        )
    }

    private val _autoReplyRules = MutableStateFlow<List<AutoReplyRule>>(
        listOf(
            AutoReplyRule(
                id = "ar_1", 
                title = "Greeting Customer Hour", 
                triggerKeyword = "halo, hi, hai, assalam", 
                keywords = listOf("halo", "hi", "hai", "assalam"),
                replyMessage = "Halo! Selamat datang di pusat bantuan RIAI Chat GarleRia. Ada yang bisa admin Garleria bantu hari ini?",
                matchType = AutoReplyMatchType.CONTAINS,
                category = AutoReplyCategory.FAQ,
                scope = AutoReplyScope.ALL_CHATS,
                priority = 10
            ),
            AutoReplyRule(
                id = "ar_2", 
                title = "Pricing & Costs", 
                triggerKeyword = "harga, price, bayar, biaya", 
                keywords = listOf("harga", "price", "bayar", "biaya"),
                replyMessage = "Kami memiliki tiga rencana berlangganan: \n1. Starter (Gratis)\n2. Pro (Rp 149.000 / bln)\n3. Enterprise (Rp 499.000 / bln).\nHubungi admin Garleria untuk detail lebih lanjut!",
                matchType = AutoReplyMatchType.CONTAINS,
                category = AutoReplyCategory.SALES,
                scope = AutoReplyScope.ALL_CHATS,
                priority = 9
            ),
            AutoReplyRule(
                id = "ar_3", 
                title = "Support/Help", 
                triggerKeyword = "bantuan, tolong, butuh admin, admin", 
                keywords = listOf("bantuan", "tolong", "butuh admin", "admin"),
                replyMessage = "Tentu, permintaan bantuan Anda telah kami daftarkan ke Shared Inbox tim Kavora. Rekan kami akan segera mengambil alih obrolan ini.",
                matchType = AutoReplyMatchType.CONTAINS,
                category = AutoReplyCategory.SUPPORT,
                scope = AutoReplyScope.ALL_CHATS,
                priority = 8
            )
        )
    )
    val autoReplyRules: StateFlow<List<AutoReplyRule>> = _autoReplyRules.asStateFlow()

    private val _autoReplyEngineConfig = MutableStateFlow(AutoReplyEngineConfig())
    val autoReplyEngineConfig: StateFlow<AutoReplyEngineConfig> = _autoReplyEngineConfig.asStateFlow()

    fun updateAutoReplyConfig(config: AutoReplyEngineConfig) {
        _autoReplyEngineConfig.value = config
    }

    fun addAutoReplyRule(
        keyword: String,
        replyMessage: String,
        title: String = "",
        matchType: AutoReplyMatchType = AutoReplyMatchType.CONTAINS,
        category: AutoReplyCategory = AutoReplyCategory.FAQ,
        scope: AutoReplyScope = AutoReplyScope.ALL_CHATS,
        priority: Int = 5
    ) {
        val newId = "ar_${java.util.UUID.randomUUID().toString().take(6)}"
        // Splits on commas, trims, lowercases and drops blanks, so " Halo, ,HI " becomes ["halo",
        // "hi"].
        val parsedKws = keyword.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val defTitle = if (title.isBlank()) {
            // Without a title, the first parsed keyword names the rule, for example "Aturan:
            // halo". If no keyword is left, the generic title is used.
            if (parsedKws.isNotEmpty()) "Aturan: ${parsedKws.first()}" else "Aturan Baru"
        } else title
        
        val rule = AutoReplyRule(
            id = newId,
            title = defTitle,
            triggerKeyword = keyword.trim().lowercase(),
            keywords = parsedKws,
            replyMessage = replyMessage.trim(),
            matchType = matchType,
            category = category,
            scope = scope,
            isEnabled = true,
            priority = priority
        )
        // The in-memory list is updated first and the new rule goes to the front, so it shows at
        // once, before the background write below.
        _autoReplyRules.update { listOf(rule) + it }

        // Fire-and-forget on the Default dispatcher. It passes the raw, untrimmed keyword and
        // reply, not the parsed rule or its id.
        ChatRepository.scope.launch {
            autoReplyRepository.addRule(keyword, replyMessage)
        }
    }

    fun updateAutoReplyRule(rule: AutoReplyRule) {
        // Explicit keywords win. Otherwise they are rebuilt from triggerKeyword with the same
        // parsing used when a rule is added.
        val parsedKws = if (rule.keywords.isNotEmpty()) {
            rule.keywords
        } else {
            rule.triggerKeyword.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        }
        val updatedRule = rule.copy(keywords = parsedKws)
        _autoReplyRules.update { list ->
            list.map { if (it.id == rule.id) updatedRule else it }
        }
    }

    fun toggleAutoReplyRule(id: String) {
        // Flips only the matching rule. An unknown id leaves the list unchanged.
        _autoReplyRules.update { list ->
            list.map { rule ->
                if (rule.id == id) {
                    rule.copy(isEnabled = !rule.isEnabled)
                } else {
                    rule
                }
            }
        }
    }

}
