package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.HubPartner
import id.garleria.android.data.model.MemberCommitment
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.PartnerCatalogItem
import id.garleria.android.data.model.TeamMember
import id.garleria.android.data.model.TeamMetadata
import id.garleria.android.data.model.TeamRole
import id.garleria.android.data.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object ChatRepository {
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    // Sinkronisasi Realtime State
    private val _availableUsers = MutableStateFlow<List<User>>(emptyList())

    private val _currentUser = MutableStateFlow(defaultUsers[0])
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())

    // ====================================================================
    // EKOSISTEM GARLERIA MITRA (PARTNERS / TOKO RESMI)
    // ====================================================================
    private val _hubPartners = MutableStateFlow<List<HubPartner>>(emptyList())

    fun registerPartner(
        name: String,
        garleriaUsername: String,
        category: String,
        description: String,
        address: String,
        phone: String,
        initialProducts: List<PartnerCatalogItem>
    ): HubPartner {
        // " @Toko " becomes "toko". The user id is then "user_partner_toko".
        val cleanUsername = garleriaUsername.trim().removePrefix("@").lowercase()
        val partnerUserId = "user_partner_${cleanUsername}"

        // 1. Daftarkan pengguna partner ke daftar kontak/pengguna jika belum ada
        var partnerUser = _availableUsers.value.find { it.username.equals(cleanUsername, ignoreCase = true) || it.id == partnerUserId }
        // An existing user matched by username (ignoring case) or by id is reused. No second
        // contact is added, and its phone and avatar feed the partner below.
        if (partnerUser == null) {
            val newUser = User(
                id = partnerUserId,
                username = cleanUsername,
                displayName = name,
                avatarUrl = "https://images.unsplash.com/photo-1556740738-b6a63e27c4df?w=200",
                status = "Akun Resmi Mitra GARLERIA: $description",
                phone = phone.ifEmpty { "+62 812-0000-1111" },
                isOnline = true,
                isVerifiedPartner = true
            )
            _availableUsers.update { it + newUser }
            partnerUser = newUser
        }

        // The random suffix means registering the same username twice creates two partners that
        // share one user.
        val partnerId = "partner_${cleanUsername}_${java.util.UUID.randomUUID().toString().take(4)}"
        val newPartner = HubPartner(
            id = partnerId,
            name = name,
            garleriaUsername = "@$cleanUsername",
            userId = partnerUser.id,
            categoryName = category,
            description = description,
            address = address,
            phone = if (phone.isEmpty()) partnerUser.phone else phone,
            logoUrl = partnerUser.avatarUrl,
            rating = 5.0f,
            totalSales = 1,
            operationalHours = "08.00 - 20.00 WIB",
            isVerified = true,
            isOpen = true,
            products = initialProducts.ifEmpty {
                // An empty product list gets one placeholder item, so a partner always has at
                // least one product.
                listOf(
                    PartnerCatalogItem(
                        id = "prod_${System.currentTimeMillis()}_1",
                        name = "Paket Layanan / Produk Utama",
                        price = 50000.0,
                        description = "Layanan atau produk resmi dari $name via akun GARLERIA.",
                        category = category
                    )
                )
            }
        )

        // Newest partner first.
        _hubPartners.update { listOf(newPartner) + it }
        return newPartner
    }

    // ====================================================================
    // MODUL TIM KERJA (TEAMS) & EKSPIRASI
    // ====================================================================
    fun createTeam(
        name: String,
        projectGoal: String,
        durationDays: Int = 7,
        selectedMemberIds: List<String>,
        defaultCommitment: MemberCommitment = MemberCommitment.FOLLOW_ADMIN
    ): String {
        val active = _currentUser.value

        val convId = "conv_team_${java.util.UUID.randomUUID().toString().take(6)}"
        val now = System.currentTimeMillis()
        // 7 days gives 7 * 24 * 3600 * 1000 = 604,800,000 ms after now. The Int product is widened
        // to Long by the final 1000L factor.
        val expiresAt = now + (durationDays * 24 * 3600 * 1000L)

        // Daftarkan admin/pembuat grup otomatis sebagai anggota dan leader
        val initialMembers = mutableListOf(
            TeamMember(
                userId = active.id,
                displayName = active.displayName,
                avatarUrl = active.avatarUrl,
                role = TeamRole.LEADER,
                commitment = MemberCommitment.FOLLOW_ADMIN,
                durationDays = durationDays
            )
        )

        // Tambahkan anggota yang dipilih
        for (memId in selectedMemberIds) {
            // Selected ids with no matching available user are skipped.
            val user = getAvailableUsers().find { it.id == memId }
            if (user != null) {
                // SEVEN_DAYS fixes a member's duration at 7 whatever the team length. The leader
                // is always FOLLOW_ADMIN with the full team duration.
                initialMembers.add(
                    TeamMember(
                        userId = user.id,
                        displayName = user.displayName,
                        avatarUrl = user.avatarUrl,
                        role = TeamRole.MEMBER,
                        commitment = if (defaultCommitment == MemberCommitment.FOLLOW_ADMIN) defaultCommitment else defaultCommitment,
                        durationDays = if (defaultCommitment == MemberCommitment.SEVEN_DAYS) 7 else durationDays
                    )
                )
            }
        }

        val teamReq = TeamMetadata(
            adminId = active.id,
            adminName = active.displayName,
            durationDays = durationDays,
            createdAt = now,
            expiresAt = expiresAt,
            isExpired = false,
            projectGoal = projectGoal.ifBlank { "Target & koordinasi kerja tim" },
            members = initialMembers
        )

        val newTeamConv = Conversation(
            id = convId,
            type = ConversationType.TEAM,
            name = name,
            avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
            lastMessage = "Tim kerja dibentuk oleh ${active.displayName}. Masa aktif: $durationDays hari.",
            lastMessageTime = now,
            lastMessageType = MessageType.SYSTEM,
            lastMessageStatus = MessageStatus.READ,
            lastMessageSenderId = active.id,
            unreadCount = 0,
            memberIds = initialMembers.map { it.userId },
            adminIds = listOf(active.id),
            teamMetadata = teamReq,
            tags = listOf("Tim Inti")
        )

        _conversations.update { current ->
            val updated = listOf(newTeamConv) + current
            // The conversation list is kept ordered by createdAt, newest first, not by insertion.
            updated.sortedByDescending { it.createdAt }
        }

        // Pesan sistem otomatis di percakapan tim
        val welcomeMsg = Message(
            id = "msg_${java.util.UUID.randomUUID().toString().take(8)}",
            conversationId = convId,
            senderId = active.id,
            senderName = "Sistem GARLERIA",
            text = "💼 Tim kerja '$name' resmi aktif untuk $durationDays hari ke depan. Target: ${newTeamConv.teamMetadata?.projectGoal}",
            type = MessageType.SYSTEM,
            createdAt = now
        )
        // Appends to any existing list for convId rather than replacing it.
        _messagesByConversation.update { current ->
            val existing = current[convId] ?: emptyList()
            current + (convId to (existing + welcomeMsg))
        }

        return convId
    }

    fun extendTeam(conversationId: String, additionalDays: Int = 7): Boolean {
        val active = _currentUser.value
        var wasSuccess = false

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    val tm = conv.teamMetadata
                    // A team that is already due or expired is extended from the current time, not
                    // from its old expiry. Otherwise the added days could land in the past. For
                    // example, a team that expired 2 days ago and gets +7 ends 7 days from now,
                    // not 5.
                    val currentExp = if (tm.isDueOrExpired) System.currentTimeMillis() else tm.expiresAt
                    val nextExp = currentExp + (additionalDays * 24 * 3600 * 1000L)
                    // durationDays holds the running total of the original length plus every
                    // extension, e.g. 7 + 7 = 14.
                    val nextDuration = tm.durationDays + additionalDays

                    // MutableStateFlow.update can rerun this lambda when another writer races it.
                    // Setting the flag to true is therefore safe to repeat, and any other side
                    // effect here would not be.
                    wasSuccess = true
                    conv.copy(
                        lastMessage = "Masa aktif tim diperpanjang +${additionalDays} hari oleh ${active.displayName}.",
                        teamMetadata = tm.copy(
                            durationDays = nextDuration,
                            expiresAt = nextExp,
                            isExpired = false,
                            extensionCount = tm.extensionCount + 1
                        )
                    )
                } else conv
            }
        }

        // The system message is sent only after the state change and only if a team conversation
        // with this id existed. Unknown or non-team ids return false and send nothing.
        if (wasSuccess) {
            sendMessage(
                conversationId = conversationId,
                text = "⏱️ Pemimpin tim (${active.displayName}) telah memperpanjang masa aktif tim selama +$additionalDays hari.",
                type = MessageType.SYSTEM
            )
        }

        return wasSuccess
    }

    fun leaveTeam(conversationId: String, userId: String): Boolean {
        // An unknown userId still leaves the team by id; only the display name falls back to the
        // current user.
        val leavingUser = getAvailableUsers().find { it.id == userId } ?: _currentUser.value
        var success = false

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    val tm = conv.teamMetadata
                    // The member is removed from both teamMetadata.members and memberIds so the
                    // two lists stay in step.
                    val updatedMembers = tm.members.filter { it.userId != userId }
                    val updatedMemberIds = conv.memberIds.filter { it != userId }

                    success = true
                    conv.copy(
                        lastMessage = "${leavingUser.displayName} telah meninggalkan tim.",
                        memberIds = updatedMemberIds,
                        teamMetadata = tm.copy(members = updatedMembers)
                    )
                } else conv
            }
        }

        if (success) {
            sendMessage(
                conversationId = conversationId,
                text = "👋 ${leavingUser.displayName} telah memilih keluar (left) dari tim kerja.",
                type = MessageType.SYSTEM
            )
        }
        return success
    }

    fun setTeamExpirationDate(conversationId: String, newExpiresAt: Long): Boolean {
        val active = _currentUser.value
        var wasSuccess = false
        // Formatted once, outside the update, so lastMessage and the system message show the same
        // string. It uses Indonesian month names and the default time zone.
        val formatter = java.text.SimpleDateFormat("dd MMMM yyyy, HH:mm", java.util.Locale("id", "ID"))
        val dateStr = formatter.format(java.util.Date(newExpiresAt))

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    val tm = conv.teamMetadata
                    // Any expiry at or before the current time marks the team expired immediately.
                    // Below, the day count is floored: an expiry 36 hours after createdAt gives 1
                    // day, and an expiry before createdAt also gives 1.
                    val isNowExpired = newExpiresAt <= System.currentTimeMillis()
                    // Kalkulasi ulang selisih hari sejak tim dibuat (minimal 1 hari)
                    val diffDays = ((newExpiresAt - tm.createdAt) / (24L * 60 * 60 * 1000)).toInt().coerceAtLeast(1)

                    // Setting a date counts as an extension. durationDays is recomputed from
                    // createdAt here, whereas extendTeam adds to the stored total.
                    wasSuccess = true
                    conv.copy(
                        lastMessage = "Tanggal kedaluwarsa tim diperbarui ke $dateStr oleh ${active.displayName}.",
                        teamMetadata = tm.copy(
                            expiresAt = newExpiresAt,
                            isExpired = isNowExpired,
                            durationDays = diffDays,
                            extensionCount = tm.extensionCount + 1
                        )
                    )
                } else conv
            }
        }

        if (wasSuccess) {
            sendMessage(
                conversationId = conversationId,
                text = "📅 Pemimpin tim (${active.displayName}) telah mengatur ulang batas kedaluwarsa tim menjadi: $dateStr.",
                type = MessageType.SYSTEM
            )
        }

        return wasSuccess
    }

    fun updateTeamProjectGoal(conversationId: String, newGoal: String): Boolean {
        val active = _currentUser.value
        var success = false

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    success = true
                    // The goal is trimmed but, unlike createTeam, a blank goal gets no default
                    // text.
                    conv.copy(
                        lastMessage = "Sasaran tim diperbarui: ${newGoal.trim()}",
                        teamMetadata = conv.teamMetadata.copy(projectGoal = newGoal.trim())
                    )
                } else conv
            }
        }

        if (success) {
            sendMessage(
                conversationId = conversationId,
                text = "🎯 Pemimpin tim (${active.displayName}) memperbarui sasaran kerja tim: ${newGoal.trim()}",
                type = MessageType.SYSTEM
            )
        }

        return success
    }

}
