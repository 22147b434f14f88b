package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.HubPartner
import id.garleria.android.data.model.MediaMetadata
import id.garleria.android.data.model.MemberCommitment
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.MiniProgram
import id.garleria.android.data.model.MomentComment
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.model.PartnerCatalogItem
import id.garleria.android.data.model.Reaction
import id.garleria.android.data.model.StatusStory
import id.garleria.android.data.model.TeamMember
import id.garleria.android.data.model.TeamMetadata
import id.garleria.android.data.model.TeamRole
import id.garleria.android.data.model.TransactionType
import id.garleria.android.data.model.WalletTransaction
import id.garleria.android.data.network.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A single process-wide instance, so every caller reads and writes the same flows.
 */
object ChatRepository {

    /**
     * Null until assigned. Code that reads it must tolerate null, as the token read in the seed
     * does with `?.let`.
     */
    private var appContext: Context? = null

    /**
     * `MutableStateFlow` keeps only the latest value and skips a new one that is equal to the
     * current one. Changes must be published by assigning a new list; editing a list in place
     * would not notify collectors.
     */
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    /**
     * Read-only view of `_conversations`, so only this object can assign it. Collectors get the
     * list in whatever order it was assigned; nothing here sorts by `isPinned` or `timestamp`.
     */
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    /**
     * Keyed by conversation id, matching `Conversation.id`. The seed lists each conversation's
     * messages oldest first, and a reply points at an earlier message by `replyToId` within the
     * same list.
     */
    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())

    /**
     * Each seeded story sets `expiresAt` to its own timestamp plus 24 hours, not `now` plus 24
     * hours. The story stamped 11 hours before seeding therefore has 13 hours left, and the one
     * stamped 30 minutes before has 23 hours 30 minutes left.
     */
    private val _statusStories = MutableStateFlow<List<StatusStory>>(emptyList())
    /**
     * A missed call is marked by `isMissed`. Its `durationDisplay` holds a label instead of a
     * length, so `durationDisplay` cannot be parsed as a duration for every record.
     */
    private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())
    /**
     * In the seed every `amount` is positive and `isDebit` carries the direction. Credits total
     * 1,075,000 (1,000,000 + 75,000) and debits total 485,000 (85,000 + 250,000 + 150,000), a net
     * of +590,000. A negative amount combined with `isDebit` would count its direction twice.
     */
    private val _walletTransactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    /**
     * Seeded live-pin moments expire 24 hours after their own timestamp. The post stamped 6 hours
     * before seeding has 18 hours left. Moments sit in seed order, not timestamp order: the
     * 3-hour-old post comes after the 2-hour-old one.
     */
    private val _moments = MutableStateFlow<List<MomentPost>>(emptyList())
    /**
     * The seeded `MiniProgram` calls pass their last argument positionally after named ones.
     * Kotlin accepts that only while every named argument before it sits in its declared position,
     * so reordering those named arguments, or the constructor's parameters, stops the seed from
     * compiling. The seeded `TeamMetadata` calls rely on the same rule for their trailing number.
     */
    private val _miniPrograms = MutableStateFlow<List<MiniProgram>>(emptyList())
    /**
     * Catalog item ids carry a per-partner prefix, which keeps them distinct across all partners
     * in the seed. Prices are Double, as in the wallet amounts.
     */
    private val _hubPartners = MutableStateFlow<List<HubPartner>>(emptyList())

    /**
     * Replaces each flow's whole value rather than merging. Anything added to these flows before a
     * call is lost once the assignments at the end run. Avatar lookups use `getOrNull`, so an
     * index past the end of either user list gives the fallback instead of throwing.
     */
    private fun seedInitialData() {
        // `now` is read once, so every seeded timestamp and expiry is an offset from the same
        // instant and their relative order never varies between runs. Because the base is the wall
        // clock at call time, seeded items always look recent. A device clock change between two
        // seeds shifts all of them together.
        val now = System.currentTimeMillis()
        // `3600000` is 60 × 60 × 1000 milliseconds, and `min` is 60 × 1000. For example, `2 *
        // hour` is 7,200,000 ms. The team metadata spells a day as `24 * 3600000L`, which equals
        // `24 * hour`.
        val hour = 3600000L
        // `L` makes every product Long before it is added to `now`. The largest product here, `10
        // * 24 * 3600000L`, is 864,000,000 and would still fit an Int. A longer offset such as 30
        // days (2,592,000,000) would exceed Int's 2,147,483,647 and wrap if written without `L`.
        val min = 60000L

        // 1. Init Conversations
        val initialConvs = listOf(
            Conversation(
                id = "conv_garleria_ai",
                type = ConversationType.AI_ASSISTANT,
                title = "GARLERIA Asisten AI 🤖",
                avatarUrl = "https://images.unsplash.com/photo-1618005182384-a83a8bd57fbe?w=200",
                lastMessage = "Halo Rakyat Indonesia! Ada yang bisa saya bantu hari ini? 🇮🇩",
                timestamp = now - (1 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_garleria_ai",
                unreadCount = 0,
                isPinned = true,
                memberIds = listOf("user_me", "user_garleria_ai")
            ),
            Conversation(
                id = "conv_umkm_nusantara",
                type = ConversationType.OFFICIAL_ACCOUNT,
                title = "UMKM Nusantara Resmi 🇮🇩",
                avatarUrl = "https://images.unsplash.com/photo-1556742049-0a67c5574f73?w=200",
                lastMessage = "📢 Promo Festival UMKM Merdeka: Diskon 25% produk lokal se-Indonesia!",
                timestamp = now - (12 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_umkm_nusantara",
                unreadCount = 1,
                isPinned = false,
                memberIds = listOf("user_me", "user_umkm_nusantara")
            ),
            Conversation(
                id = "conv_andi",
                type = ConversationType.PRIVATE,
                title = "Andi Pratama",
                avatarUrl = "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200",
                lastMessage = "Siap, kode arsitektur Socket.IO sudah saya review 👍",
                timestamp = now - (5 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_andi",
                unreadCount = 0,
                isPinned = true,
                memberIds = listOf("user_me", "user_andi")
            ),
            Conversation(
                id = "conv_group_dev",
                type = ConversationType.GROUP,
                title = "Grup Tim Proyek Dev",
                avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
                lastMessage = "Citra: Desain Figma versi final sudah diunggah ya teman-teman",
                timestamp = now - (25 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_citra",
                unreadCount = 2,
                isPinned = true,
                memberIds = listOf("user_me", "user_andi", "user_budi", "user_citra", "user_sarah"),
                adminIds = listOf("user_me", "user_andi")
            ),
            Conversation(
                id = "conv_team_garleria",
                type = ConversationType.TEAM,
                title = "Tim Sprint GARLERIA v2 (7 Hari)",
                avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
                lastMessage = "Andi: Checklist tugas branch kompresi lampiran sudah 60% selesai 🚀",
                timestamp = now - (8 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_andi",
                unreadCount = 1,
                isPinned = true,
                memberIds = listOf("user_me", "user_andi", "user_citra", "user_budi"),
                adminIds = listOf("user_me"),
                teamMetadata = TeamMetadata(
                    adminId = "user_me",
                    adminName = "Rizky Hidayat",
                    durationDays = 7,
                    createdAt = now - (2 * 24 * 3600000L), // 2 days age
                    expiresAt = now + (5 * 24 * 3600000L), // 5 days left
                    isExpired = false,
                    goalSummary = "Rilis Fitur Killer: Obrolan Tim, Branch Checklist, Kompresi Lampiran & Shared Inbox",
                    members = listOf(
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_andi", "Andi Pratama", "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS),
                        TeamMember("user_citra", "Citra Lestari", "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_budi", "Budi Santoso", "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS)
                    )
                ),
                tags = listOf("Tim Inti", "Prospek")
            ),
            Conversation(
                id = "conv_team_umkm",
                type = ConversationType.TEAM,
                title = "Tim Kampanye UMKM Digital 🇮🇩",
                avatarUrl = "https://images.unsplash.com/photo-1556761175-5973dc0f32e7?w=200",
                lastMessage = "Rizky: Katalog promosi 50 mitra binaan sudah siap diterbitkan 🚀",
                timestamp = now - (18 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_me",
                unreadCount = 0,
                isPinned = false,
                memberIds = listOf("user_me", "user_andi", "user_citra", "user_sarah"),
                adminIds = listOf("user_me"),
                teamMetadata = TeamMetadata(
                    adminId = "user_me",
                    adminName = "Rizky Hidayat",
                    durationDays = 14,
                    createdAt = now - (4 * 24 * 3600000L), // 4 days age
                    expiresAt = now + (10 * 24 * 3600000L), // 10 days left
                    isExpired = false,
                    goalSummary = "Onboarding 50 UMKM baru, kurasi produk nusantara & peluncuran katalog",
                    members = listOf(
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_andi", "Andi Pratama", "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_citra", "Citra Lestari", "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS),
                        TeamMember("user_sarah", "Sarah Wijaya", "https://images.unsplash.com/photo-1544005313-94ddf0286df2?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN)
                    ),
                    1
                ),
                tags = listOf("UMKM", "Kampanye")
            ),
            Conversation(
                id = "conv_team_design",
                type = ConversationType.TEAM,
                title = "Tim Desain UI/UX & Momen 🎨",
                avatarUrl = "https://images.unsplash.com/photo-1542744173-8e7e53415bb0?w=200",
                lastMessage = "Citra: Sisa 2 hari masa aktif tim, mohon cek prototype Momen & Dompet!",
                timestamp = now - (40 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_citra",
                unreadCount = 1,
                isPinned = false,
                memberIds = listOf("user_citra", "user_me", "user_budi"),
                adminIds = listOf("user_citra"),
                teamMetadata = TeamMetadata(
                    adminId = "user_citra",
                    adminName = "Citra Lestari",
                    durationDays = 7,
                    createdAt = now - (5 * 24 * 3600000L), // 5 days age
                    expiresAt = now + (2 * 24 * 3600000L), // 2 days LEFT (expires soon!)
                    isExpired = false,
                    goalSummary = "Finalisasi desain sistem Material 3 & prototipe interaktif",
                    members = listOf(
                        TeamMember("user_citra", "Citra Lestari", "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_budi", "Budi Santoso", "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS)
                    ),
                    0
                ),
                tags = listOf("Desain", "UI/UX")
            ),
            Conversation(
                id = "conv_team_nlp",
                type = ConversationType.TEAM,
                title = "Tim Riset NLP Dialek Daerah 🤖",
                avatarUrl = "https://images.unsplash.com/photo-1531482615713-2afd69097998?w=200",
                lastMessage = "Sistem GARLERIA: Masa aktif tim telah habis. Perpanjang untuk melanjutkan koordinasi.",
                timestamp = now - (2 * 24 * 3600000L),
                lastMessageType = MessageType.SYSTEM,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_andi",
                unreadCount = 0,
                isPinned = false,
                memberIds = listOf("user_andi", "user_me", "user_sarah"),
                adminIds = listOf("user_andi"),
                teamMetadata = TeamMetadata(
                    adminId = "user_andi",
                    adminName = "Andi Pratama",
                    durationDays = 7,
                    createdAt = now - (8 * 24 * 3600000L), // 8 days age
                    expiresAt = now - (1 * 24 * 3600000L), // expired YESTERDAY!
                    isExpired = true,
                    goalSummary = "Riset dataset Bahasa Jawa, Sunda & Minang untuk bot asisten UMKM",
                    members = listOf(
                        TeamMember("user_andi", "Andi Pratama", "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_sarah", "Sarah Wijaya", "https://images.unsplash.com/photo-1544005313-94ddf0286df2?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN)
                    ),
                    0
                ),
                tags = listOf("Riset", "AI")
            ),
            Conversation(
                id = "conv_shared_inbox_cs",
                type = ConversationType.PRIVATE,
                title = "CS Layanan Pengguna GARLERIA",
                avatarUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
                lastMessage = "Halo kak, bagaimana cara integrasi Webhook dan auto-reply di toko saya?",
                timestamp = now - (15 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.DELIVERED,
                senderId = "user_dika",
                unreadCount = 1,
                isSharedInbox = true,
                inboxAssigneeName = "Andi Pratama",
                tags = listOf("Pelanggan", "VIP")
            ),
            Conversation(
                id = "conv_budi",
                type = ConversationType.PRIVATE,
                title = "Budi Santoso",
                avatarUrl = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                lastMessage = "Voice note (0:18)",
                timestamp = now - (2 * hour),
                lastMessageType = MessageType.VOICE,
                lastMessageStatus = MessageStatus.DELIVERED,
                senderId = "user_budi",
                unreadCount = 1,
                memberIds = listOf("user_me", "user_budi")
            ),
            Conversation(
                id = "conv_citra",
                type = ConversationType.PRIVATE,
                title = "Citra Lestari",
                avatarUrl = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                lastMessage = "Dokumen: SRS_ChatFlow_v2.pdf (2.4 MB)",
                timestamp = now - (5 * hour),
                lastMessageType = MessageType.FILE,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_citra",
                unreadCount = 0,
                memberIds = listOf("user_me", "user_citra")
            ),
            Conversation(
                id = "conv_dika",
                type = ConversationType.PRIVATE,
                title = "Dika Ramadhan",
                avatarUrl = "https://images.unsplash.com/photo-1500648767791-00dcc994a43e?w=200",
                lastMessage = "Nanti sore kita uji coba panggilan video WebRTC ya",
                timestamp = now - (26 * hour),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                senderId = "user_me",
                unreadCount = 0,
                memberIds = listOf("user_me", "user_dika")
            ),
            Conversation(
                id = "conv_group_android",
                type = ConversationType.GROUP,
                title = "Komunitas Android Indonesia",
                avatarUrl = "https://images.unsplash.com/photo-1607604276583-eef5d076aa5f?w=200",
                lastMessage = "Budi bergabung ke grup",
                timestamp = now - (48 * hour),
                lastMessageType = MessageType.SYSTEM,
                lastMessageStatus = MessageStatus.READ,
                senderId = "system",
                unreadCount = 0,
                memberIds = listOf("user_me", "user_andi", "user_budi", "user_citra", "user_dika", "user_sarah"),
                adminIds = listOf("user_andi")
            )
        )

        // 2. Init Messages by Conversation
        val messagesMap = mutableMapOf<String, List<Message>>()

        // GARLERIA AI
        messagesMap["conv_garleria_ai"] = listOf(
            Message(
                id = "ai_m1",
                conversationId = "conv_garleria_ai",
                senderId = "user_garleria_ai",
                senderName = "GARLERIA Asisten AI 🤖",
                text = "Halo Rizky! Selamat datang di GARLERIA Asisten Pintar 🇮🇩\n\nSaya siap membantu kebutuhan harian Anda:\n• 💡 Tanya jawab, tips bisnis UMKM & hukum digital\n• 🍜 Rekomendasi kuliner nusantara & destinasi wisata\n• 💰 Perhitungan pengeluaran, split bill & tips GARLERIA Pay\n• 📝 Rangkum catatan atau buat draf pesan resmi\n\nAda yang bisa saya bantu sekarang?",
                type = MessageType.TEXT,
                timestamp = now - (20 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "ai_m2",
                conversationId = "conv_garleria_ai",
                senderId = "user_me",
                senderName = "Anda",
                text = "Bisa rekomendasikan kuliner enak di Yogyakarta yang mendukung pembayaran QRIS?",
                type = MessageType.TEXT,
                timestamp = now - (5 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "ai_m3",
                conversationId = "conv_garleria_ai",
                senderId = "user_garleria_ai",
                senderName = "GARLERIA Asisten AI 🤖",
                text = "Tentu! Rekomendasi kuliner legendaris di Jogja dengan pembayaran digital QRIS GARLERIA Pay:\n\n1. 🍲 Gudeg Yu Djum Wijilan 167 - Cita rasa manis gurih otentik\n2. 🥩 Sate Klathak Pak Pong Bantul - Ditusuk jeruji besi khas, empuk dan lezat\n3. ☕ Kopi Jos Angkringan Lik Man - Sensasi kopi arang membara dekat Stasiun Tugu\n4. 🥟 Bakpia Kukus Tugu Jogja - Oleh-oleh favorit kekinian\n\nSemua merchant di atas sudah menerima scan QRIS langsung dari saldo GARLERIA Pay Anda tanpa biaya admin! 🇮🇩",
                type = MessageType.TEXT,
                timestamp = now - (1 * min),
                status = MessageStatus.READ
            )
        )

        // UMKM Resmi Chat
        messagesMap["conv_umkm_nusantara"] = listOf(
            Message(
                id = "umkm_m1",
                conversationId = "conv_umkm_nusantara",
                senderId = "user_umkm_nusantara",
                senderName = "UMKM Nusantara Resmi 🇮🇩",
                text = "Selamat datang di Akun Resmi UMKM Nusantara! Mari bersama kita majukan produk asli Indonesia dan dukung wirausaha lokal 🇮🇩",
                type = MessageType.TEXT,
                timestamp = now - (2 * hour),
                status = MessageStatus.READ
            ),
            Message(
                id = "umkm_m2",
                conversationId = "conv_umkm_nusantara",
                senderId = "user_umkm_nusantara",
                senderName = "UMKM Nusantara Resmi 🇮🇩",
                text = "📢 Promo Festival UMKM Merdeka: Diskon 25% produk lokal se-Indonesia! Gunakan kupon 'BANGGALOKAL' saat checkout di Mini Program Warung Nusantara.",
                type = MessageType.TEXT,
                timestamp = now - (12 * min),
                status = MessageStatus.READ
            )
        )

        // Andi Private Chat
        messagesMap["conv_andi"] = listOf(
            Message(
                id = "m1",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                text = "Halo Rizky! Gimana progres aplikasi ChatFlow?",
                type = MessageType.TEXT,
                timestamp = now - (45 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "m2",
                conversationId = "conv_andi",
                senderId = "user_me",
                senderName = "Anda",
                text = "Halo Andi! Sudah selesai implementasi real-time message bus, group chat, dan media attachment.",
                type = MessageType.TEXT,
                timestamp = now - (40 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "m3",
                conversationId = "conv_andi",
                senderId = "user_me",
                senderName = "Anda",
                text = "Ini mockup UI terbaru yang sudah dipoles rapi:",
                type = MessageType.IMAGE,
                mediaUrl = "https://images.unsplash.com/photo-1618005182384-a83a8bd57fbe?w=600",
                mediaCaption = "1080x1920 • 450 KB",
                metadata = MediaMetadata(
                    fileName = "mockup_garleria_ui.jpg",
                    sizeBytes = 460800,
                    sizeDisplay = "450 KB",
                    mimeType = "image/jpeg",
                    width = 1080,
                    height = 1920
                ),
                timestamp = now - (38 * min),
                status = MessageStatus.READ,
                reactions = listOf(
                    Reaction(emoji = "🔥", userId = "user_andi", userName = "Andi Pratama"),
                    Reaction(emoji = "❤️", userId = "user_me", userName = "Anda")
                )
            ),
            Message(
                id = "m3_vid",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                text = "Rekaman video demo interaksi aplikasi GARLERIA:",
                type = MessageType.VIDEO,
                mediaUrl = "https://images.unsplash.com/photo-1536240478700-b869070f9279?w=600",
                mediaCaption = "0:30 • 4.8 MB",
                metadata = MediaMetadata(
                    fileName = "demo_garleria_preview.mp4",
                    sizeBytes = 5033164,
                    sizeDisplay = "4.8 MB",
                    mimeType = "video/mp4",
                    durationMs = 30000L,
                    durationDisplay = "0:30",
                    width = 1920,
                    height = 1080,
                    previewUrl = "https://images.unsplash.com/photo-1536240478700-b869070f9279?w=600"
                ),
                timestamp = now - (30 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "m4",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                text = "Keren banget! Tampilannya bersih dan responsif seperti WhatsApp & Telegram.",
                type = MessageType.TEXT,
                timestamp = now - (20 * min),
                status = MessageStatus.READ,
                replyToId = "m3",
                replyToText = "Ini mockup UI terbaru yang sudah dipoles rapi:",
                replyToSender = "Anda"
            ),
            Message(
                id = "m5",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                text = "Siap, kode arsitektur Socket.IO sudah saya review 👍",
                type = MessageType.TEXT,
                timestamp = now - (5 * min),
                status = MessageStatus.READ,
                reactions = listOf(
                    Reaction(emoji = "👍", userId = "user_me", userName = "Anda")
                )
            )
        )

        // Group Chat
        messagesMap["conv_group_dev"] = listOf(
            Message(
                id = "gm0",
                conversationId = "conv_group_dev",
                senderId = "system",
                senderName = "Sistem",
                text = "Andi Pratama membuat grup \"Grup Tim Proyek Dev\"",
                type = MessageType.SYSTEM,
                timestamp = now - (2 * hour)
            ),
            Message(
                id = "gm1",
                conversationId = "conv_group_dev",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                senderAvatarUrl = "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200",
                text = "Halo semua tim, selamat datang di channel koordinasi sprint ChatFlow!",
                type = MessageType.TEXT,
                timestamp = now - (90 * min)
            ),
            Message(
                id = "gm2",
                conversationId = "conv_group_dev",
                senderId = "user_budi",
                senderName = "Budi Santoso",
                senderAvatarUrl = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                text = "Halo mas Andi, backend endpoint JWT & Socket.IO server sudah siap diuji.",
                type = MessageType.TEXT,
                timestamp = now - (60 * min)
            ),
            Message(
                id = "gm3",
                conversationId = "conv_group_dev",
                senderId = "user_citra",
                senderName = "Citra Lestari",
                senderAvatarUrl = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                text = "Desain Figma versi final sudah diunggah ya teman-teman",
                type = MessageType.TEXT,
                reactions = listOf(
                    Reaction(emoji = "👏", userId = "user_andi", userName = "Andi Pratama"),
                    Reaction(emoji = "🚀", userId = "user_budi", userName = "Budi Santoso")
                ),
                timestamp = now - (25 * min)
            )
        )

        // Budi Chat (Voice Message)
        messagesMap["conv_budi"] = listOf(
            Message(
                id = "bm1",
                conversationId = "conv_budi",
                senderId = "user_me",
                senderName = "Anda",
                text = "Budi, apakah voice note dan kompresi audio sudah optimal?",
                type = MessageType.TEXT,
                timestamp = now - (3 * hour),
                status = MessageStatus.READ
            ),
            Message(
                id = "bm2",
                conversationId = "conv_budi",
                senderId = "user_budi",
                senderName = "Budi Santoso",
                text = "Sudah mas! Ini rekaman tes voice note dari microphone:",
                type = MessageType.VOICE,
                mediaCaption = "0:18 • 128 kbps",
                timestamp = now - (2 * hour),
                status = MessageStatus.DELIVERED
            )
        )

        // Citra Chat (File / Doc)
        messagesMap["conv_citra"] = listOf(
            Message(
                id = "cm1",
                conversationId = "conv_citra",
                senderId = "user_citra",
                senderName = "Citra Lestari",
                text = "SRS_ChatFlow_v2.pdf",
                type = MessageType.FILE,
                mediaUrl = "SRS_ChatFlow_v2.pdf",
                mediaCaption = "2.4 MB • Dokumen PDF",
                metadata = MediaMetadata(
                    fileName = "SRS_ChatFlow_v2.pdf",
                    sizeBytes = 2516582,
                    sizeDisplay = "2.4 MB",
                    mimeType = "application/pdf",
                    pageCount = 8
                ),
                timestamp = now - (5 * hour),
                status = MessageStatus.READ
            )
        )

        // 3. Init Status Stories (24 hours)
        val initialStatuses = listOf(
            StatusStory(
                id = "s1",
                userId = "user_me",
                userName = "Status Saya",
                avatarUrl = getAvailableUsers().getOrNull(0)?.avatarUrl ?: (defaultUsers.getOrNull(0)?.avatarUrl ?: ""),
                textContent = "Membangun ChatFlow native dengan Jetpack Compose! ✨",
                backgroundColorIndex = 0,
                timestamp = now - (30 * min),
                expiresAt = now - (30 * min) + (24 * hour),
                isViewed = true,
                viewerCount = 3,
                viewerNames = listOf("Andi Pratama", "Citra Lestari", "Budi Santoso")
            ),
            StatusStory(
                id = "s2",
                userId = "user_andi",
                userName = "Andi Pratama",
                avatarUrl = getAvailableUsers().getOrNull(1)?.avatarUrl ?: (defaultUsers.getOrNull(1)?.avatarUrl ?: ""),
                textContent = "Hari yang produktif dengan Kotlin Coroutines & Flow! 💻☕",
                backgroundColorIndex = 1,
                timestamp = now - (45 * min),
                expiresAt = now - (45 * min) + (24 * hour),
                isViewed = false
            ),
            StatusStory(
                id = "s3",
                userId = "user_citra",
                userName = "Citra Lestari",
                avatarUrl = getAvailableUsers().getOrNull(3)?.avatarUrl ?: (defaultUsers.getOrNull(3)?.avatarUrl ?: ""),
                textContent = "Suasana sore di kafe lokal Jakarta Selatan ☕🌿",
                mediaUrl = "https://images.unsplash.com/photo-1501339847302-ac426a4a7cbb?w=800",
                backgroundColorIndex = 2,
                timestamp = now - (3 * hour),
                expiresAt = now - (3 * hour) + (24 * hour),
                isViewed = false
            ),
            StatusStory(
                id = "s4",
                userId = "user_budi",
                userName = "Budi Santoso",
                avatarUrl = getAvailableUsers().getOrNull(2)?.avatarUrl ?: (defaultUsers.getOrNull(2)?.avatarUrl ?: ""),
                textContent = "Coffee break sebelum rilis versi 1.0 ☕",
                backgroundColorIndex = 3,
                timestamp = now - (7 * hour),
                expiresAt = now - (7 * hour) + (24 * hour),
                isViewed = false
            ),
            StatusStory(
                id = "s5",
                userId = "user_dewi",
                userName = "Dewi Sartika",
                avatarUrl = getAvailableUsers().getOrNull(4)?.avatarUrl ?: (defaultUsers.getOrNull(4)?.avatarUrl ?: ""),
                textContent = "Senja di Pantai Kuta bersama keluarga 🌅",
                mediaUrl = "https://images.unsplash.com/photo-1518495973542-4542c06a5843?w=800",
                backgroundColorIndex = 4,
                timestamp = now - (11 * hour),
                expiresAt = now - (11 * hour) + (24 * hour),
                isViewed = false
            )
        )

        // 4. Init Calls Records
        val initialCalls = listOf(
            CallRecord(
                id = "c1",
                contactName = "Andi Pratama",
                contactAvatar = getAvailableUsers().getOrNull(1)?.avatarUrl ?: (defaultUsers.getOrNull(1)?.avatarUrl ?: ""),
                type = CallType.VOICE,
                isOutgoing = true,
                isMissed = false,
                timestamp = now - (2 * hour),
                durationDisplay = "5m 12s"
            ),
            CallRecord(
                id = "c2",
                contactName = "Citra Lestari",
                contactAvatar = getAvailableUsers().getOrNull(3)?.avatarUrl ?: (defaultUsers.getOrNull(3)?.avatarUrl ?: ""),
                type = CallType.VIDEO,
                isOutgoing = false,
                isMissed = false,
                timestamp = now - (8 * hour),
                durationDisplay = "14m 30s"
            ),
            CallRecord(
                id = "c3",
                contactName = "Budi Santoso",
                contactAvatar = getAvailableUsers().getOrNull(4)?.avatarUrl ?: (defaultUsers.getOrNull(4)?.avatarUrl ?: ""),
                type = CallType.VOICE,
                isOutgoing = true,
                isMissed = true,
                timestamp = now - (24 * hour),
                durationDisplay = "Tak terjawab"
            )
        )

        // 5. Init Wallet Transactions
        val initialTxs = listOf(
            WalletTransaction(
                id = "tx1",
                type = TransactionType.TOP_UP,
                title = "Top-Up BCA Virtual Account",
                subtitle = "BCA VA 88081234567890",
                amount = 1000000.0,
                isDebit = false,
                timestamp = now - (2 * hour)
            ),
            WalletTransaction(
                id = "tx2",
                type = TransactionType.QRIS_PAY,
                title = "Bayar QRIS - Sate Khas Senayan",
                subtitle = "NMID: ID1020038491823",
                amount = 85000.0,
                isDebit = true,
                timestamp = now - (5 * hour)
            ),
            WalletTransaction(
                id = "tx3",
                type = TransactionType.RED_PACKET,
                title = "Bagi THR Berkah Merdeka (5 Amplop)",
                subtitle = "Amplop Merah Digital GARLERIA 🇮🇩",
                amount = 250000.0,
                isDebit = true,
                timestamp = now - (26 * hour)
            ),
            WalletTransaction(
                id = "tx4",
                type = TransactionType.TRANSFER,
                title = "Transfer ke Andi Pratama",
                subtitle = "Catatan: Bayar sewa server sprint",
                amount = 150000.0,
                isDebit = true,
                timestamp = now - (48 * hour)
            ),
            WalletTransaction(
                id = "tx5",
                type = TransactionType.SPLIT_BILL,
                title = "Patungan Makan Tim Proyek Dev",
                subtitle = "Dari Budi Santoso & Citra",
                amount = 75000.0,
                isDebit = false,
                timestamp = now - (72 * hour)
            )
        )

        // 6. Init Moments Timeline
        val initialMoments = listOf(
            MomentPost(
                id = "moment_1",
                userId = "user_andi",
                userName = "Andi Pratama",
                userAvatarUrl = "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200",
                text = "Menikmati kopi sore di Sabang, Jakarta Pusat sembari menyelesaikan arsitektur aplikasi GARLERIA 🇮🇩. Bangga karya anak bangsa!",
                imageUrl = "https://images.unsplash.com/photo-1501339847302-ac426a4a7cbb?w=800",
                timestamp = now - (40 * min),
                likesCount = 14,
                isLikedByMe = true,
                comments = listOf(
                    MomentComment(
                        id = "c_1",
                        userName = "Budi Santoso",
                        userAvatarUrl = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                        text = "Mantap mas Andi, jangan lupa coba pisang gorengnya! 🍌☕",
                        timestamp = now - (20 * min)
                    ),
                    MomentComment(
                        id = "c_2",
                        userName = "Citra Lestari",
                        userAvatarUrl = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                        text = "Keren! Semangat rilis versi 1.0! 🚀",
                        timestamp = now - (10 * min)
                    )
                ),
                locationName = "Jl. Sabang, Jakarta Pusat",
                latitude = -6.1834,
                longitude = 106.8251,
                isLivePin = true,
                expiresAt = now - (40 * min) + (24 * hour)
            ),
            MomentPost(
                id = "moment_3",
                userId = "user_sarah",
                userName = "Sarah Wijaya",
                userAvatarUrl = "https://images.unsplash.com/photo-1438761681033-6461ffad8d80?w=200",
                text = "Makan siang bareng tim dev di warung padang legendaris. Bayar praktis langsung scan QRIS di GARLERIA Pay, tanpa repot cari uang kembalian!",
                imageUrl = "https://images.unsplash.com/photo-1504674900247-0877df9cc836?w=800",
                timestamp = now - (6 * hour),
                likesCount = 22,
                isLikedByMe = true,
                comments = emptyList(),
                locationName = "RM Padang Merdeka, Gambir",
                latitude = -6.1764,
                longitude = 106.8290,
                isLivePin = true,
                expiresAt = now - (6 * hour) + (24 * hour)
            ),
            MomentPost(
                id = "moment_menteng",
                userId = "user_budi",
                userName = "Budi Santoso",
                userAvatarUrl = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                text = "Suasana teduh sore ini di Taman Suropati Menteng. Udara sejuk dan asri di tengah hiruk pikuk ibu kota 🌳☕",
                imageUrl = "https://images.unsplash.com/photo-1519331379826-f10be5486c6f?w=800",
                timestamp = now - (2 * hour),
                likesCount = 18,
                isLikedByMe = false,
                comments = emptyList(),
                locationName = "Taman Suropati, Menteng",
                latitude = -6.1994,
                longitude = 106.8326,
                isLivePin = true,
                expiresAt = now - (2 * hour) + (24 * hour)
            ),
            MomentPost(
                id = "moment_2",
                userId = "user_citra",
                userName = "Citra Lestari",
                userAvatarUrl = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                text = "Desain sistem GARLERIA resmi selesai! Menggabungkan identitas nusantara dengan kemudahan navigasi modern. Mulai dari obrolan, linimasa momen, sampai dompet digital GARLERIA Pay. 🇮🇩✨",
                imageUrl = "https://images.unsplash.com/photo-1581291518857-4e27b48ff24e?w=800",
                timestamp = now - (3 * hour),
                likesCount = 29,
                isLikedByMe = false,
                comments = listOf(
                    MomentComment(
                        id = "c_3",
                        userName = "Rizky Hidayat",
                        userAvatarUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
                        text = "Desainnya jempolan dan sangat nyaman di mata 👍",
                        timestamp = now - (2 * hour)
                    )
                ),
                locationName = "Jl. Braga, Bandung",
                latitude = -6.9175,
                longitude = 107.6098,
                isLivePin = true,
                expiresAt = now - (3 * hour) + (24 * hour)
            )
        )

        // 7. Init Mini Programs (Aplikasi Nusantara Modern)
        val initialMiniPrograms = listOf(
            MiniProgram(
                id = "mp_warung",
                name = "Warung Nusantara",
                category = "Kuliner & UMKM",
                iconEmoji = "🍲",
                description = "Pesan makanan & minuman khas nusantara langsung dari UMKM lokal terdekat. Bayar cepat pakai GARLERIA Pay.",
                rating = 4.9f,
                developer = "PT Nusantara Digital UMKM",
                0
            ),
            MiniProgram(
                id = "mp_tiket",
                name = "Tiket Kereta & Wisata",
                category = "Transportasi",
                iconEmoji = "🚆",
                description = "Pemesanan tiket kereta KAI, bus antar-kota, dan tiket destinasi wisata nusantara tanpa antre.",
                rating = 4.8f,
                developer = "KAI Mitra Indonesia",
                1
            ),
            MiniProgram(
                id = "mp_ppob",
                name = "PLN & Pulsa Murah",
                category = "Utilitas & Tagihan",
                iconEmoji = "⚡",
                description = "Beli token listrik PLN, bayar BPJS, PDAM, dan isi ulang pulsa all operator dengan harga agen.",
                rating = 4.9f,
                developer = "GARLERIA Utilitas Nasional",
                2
            ),
            MiniProgram(
                id = "mp_game",
                name = "Nusantara XO Battle (Tic Tac Toe)",
                category = "Game Multiplayer",
                iconEmoji = "🎮",
                description = "Mainkan game klasik Tic Tac Toe (XO Battle) interaktif dan menangkan poin reward GARLERIA.",
                rating = 4.8f,
                developer = "Studio Kreatif Merdeka",
                3
            ),
            MiniProgram(
                id = "mp_kurir",
                name = "Kurir & Logistik Kilat",
                category = "Pengiriman",
                iconEmoji = "📦",
                description = "Kirim paket sameday & instan ke seluruh penjuru kota dengan jemput paket gratis.",
                rating = 4.8f,
                developer = "Logistik Rakyat",
                0
            )
        )

        // 8. Init Hub Partners
        val initialHubPartners = listOf(
            HubPartner(
                id = "partner_warung",
                name = "Warung Bu Siti Nusantara",
                handle = "@warung_busiti",
                uid = "user_warung_busiti",
                category = "Kuliner & Makanan",
                description = "Spesialis masakan nusantara dengan resep otentik warisan keluarga. Rendang sapi empuk, rawon daging suramadu, dan ayam betutu bali segar setiap hari.",
                address = "Jl. Sabang No. 18, Menteng, Jakarta Pusat",
                phone = "+62 812-8899-0011",
                logoUrl = "https://images.unsplash.com/photo-1555396273-367ea4eb4db5?w=200",
                rating = 4.9f,
                reviewCount = 342,
                operatingHours = "09.00 - 21.30 WIB",
                isVerified = true,
                isOpen = true,
                catalog = listOf(
                    PartnerCatalogItem("wb_1", "Rendang Daging Sapi Spesial Komplit", 35000.0, "Daging sapi pilihan dimasak perlahan 8 jam dengan santan kelapa asli dan rempah Minang otentik.", "Makanan Utama"),
                    PartnerCatalogItem("wb_2", "Rawon Daging Suramadu + Sambal Terasi", 30000.0, "Kuah kluwek hitam pekat gurih berpadu tauge segar, telur asin, dan potongan daging sapi empuk.", "Makanan Utama"),
                    PartnerCatalogItem("wb_3", "Ayam Betutu Gilimanuk Khas Bali", 32000.0, "Ayam ungkep bumbu base genep dengan rasa pedas gurih meresap sampai ke tulang.", "Makanan Utama"),
                    PartnerCatalogItem("wb_4", "Es Cendol Dawet Ayu Nangka", 12000.0, "Dawet tepung beras lembut dengan gula kelapa aren asli dan santan kelapa wangi pandan.", "Minuman Segar")
                )
            ),
            HubPartner(
                id = "partner_batik",
                name = "Batik Barokah Solo",
                handle = "@batik_barokah",
                uid = "user_batik_barokah",
                category = "Fashion & Batik",
                description = "Pengrajin batik asli Solo terdaftar. Menyediakan busana pria & wanita, kemeja batik tulis, gamis sutra, serta seragam kantor UMKM.",
                address = "Kawasan Pasar Klewer Blok B No. 12, Solo, Jawa Tengah",
                phone = "+62 813-2233-4455",
                logoUrl = "https://images.unsplash.com/photo-1607083206869-4c7672e72a8a?w=200",
                rating = 4.9f,
                reviewCount = 198,
                operatingHours = "08.30 - 17.00 WIB",
                isVerified = true,
                isOpen = true,
                catalog = listOf(
                    PartnerCatalogItem("bb_1", "Kemeja Batik Tulis Parang Barong", 150000.0, "Katun primisima premium dengan lapisan furing lembut, motif Parang Barong klasik elegan.", "Pria"),
                    PartnerCatalogItem("bb_2", "Gamis Batik Sutra Halus Primisima", 220000.0, "Gamis kombinasi motif sogan Solo dengan bahan jatuh dan adem untuk acara formal.", "Wanita"),
                    PartnerCatalogItem("bb_3", "Kain Jarik Tradisional Motif Kawung", 85000.0, "Kain panjang 2,2 meter cocok untuk bawahan kebaya atau sarung seremonial adat.", "Kain Tradisional")
                )
            ),
            HubPartner(
                id = "partner_kopi",
                name = "Kedai Kopi Gayo Serambi",
                handle = "@kopi_gayo",
                uid = "user_kopi_gayo",
                category = "Kopi & Kafe",
                description = "Roastery biji kopi arabika pilihan dari petani lokal dataran tinggi Gayo Aceh. Roasting mingguan untuk aroma dan kesegaran maksimal.",
                address = "Jl. Bener Meriah KM 4, Takengon, Aceh Tengah",
                phone = "+62 852-7788-9911",
                logoUrl = "https://images.unsplash.com/photo-1501339847302-ac426a4a7cbb?w=200",
                rating = 4.8f,
                reviewCount = 267,
                operatingHours = "08.00 - 22.00 WIB",
                isVerified = true,
                isOpen = true,
                catalog = listOf(
                    PartnerCatalogItem("kg_1", "Arabika Gayo Single Origin 250gr", 65000.0, "Notes rempah, cokelat karamel, acidity lembut. Tersedia biji atau bubuk halus/sedang/kasar.", "Biji Kopi"),
                    PartnerCatalogItem("kg_2", "Robusta Takengon Roast Bean 500gr", 55000.0, "Kopi pekat body tebal dengan crema melimpah untuk espresso atau kopi susu kekinian.", "Biji Kopi"),
                    PartnerCatalogItem("kg_3", "Cold Brew Konsentrat Kemasan 500ml", 35000.0, "Ekstraksi dingin 16 jam, siap diminum dingin atau dicampur susu segar.", "Ready to Drink")
                )
            ),
            HubPartner(
                id = "partner_kai",
                name = "KAI Mitra Resmi Nusantara",
                handle = "@kai_official",
                uid = "user_kai_official",
                category = "Transportasi & Tiket",
                description = "Layanan pemesanan dan konsultasi tiket kereta api antarkota serta tiket wisata nusantara resmi berlisensi.",
                address = "Stasiun Gambir Lantai 2, Jakarta Pusat",
                phone = "+62 811-1211-1121",
                logoUrl = "https://images.unsplash.com/photo-1474487548417-781cb71495f3?w=200",
                rating = 4.8f,
                reviewCount = 520,
                operatingHours = "24 Jam Operasional",
                isVerified = true,
                isOpen = true,
                catalog = listOf(
                    PartnerCatalogItem("kai_1", "Tiket Argo Parahyangan (Gambir - Bandung)", 150000.0, "Perjalanan kereta eksekutif dengan panorama pegunungan Priangan yang asri.", "Kereta Eksekutif"),
                    PartnerCatalogItem("kai_2", "Tiket Progo (Pasar Senen - Lempuyangan Solo)", 180000.0, "Kereta ekonomi nyaman ber-AC untuk rute Jakarta menuju Yogyakarta & Solo.", "Kereta Antarkota")
                )
            ),
            HubPartner(
                id = "partner_pln",
                name = "PLN & Pulsa Nusantara",
                handle = "@pln_nusantara",
                uid = "user_pln_nusantara",
                category = "Jasa & Utilitas",
                description = "Layanan isi ulang token listrik PLN, pembayaran PDAM, BPJS, dan pulsa kuota all operator 24 jam dengan CS langsung di GARLERIA.",
                address = "Sentra Bisnis Graha Nusantara Lt. 3, Jakarta",
                phone = "+62 811-9900-1122",
                logoUrl = "https://images.unsplash.com/photo-1473341304170-971dccb5ac1e?w=200",
                rating = 4.9f,
                reviewCount = 410,
                operatingHours = "24 Jam Non-Stop",
                isVerified = true,
                isOpen = true,
                catalog = listOf(
                    PartnerCatalogItem("pln_1", "Token Listrik PLN Prabayar Rp 50.000", 51500.0, "Nomor token 20 digit dikirim langsung ke chat dalam 5 detik setelah konfirmasi.", "Token PLN"),
                    PartnerCatalogItem("pln_2", "Paket Data All Operator 25 GB Unlimited", 65000.0, "Kuota internet utama tanpa pembagian waktu, aktif 30 hari penuh.", "Pulsa & Data")
                )
            ),
            HubPartner(
                id = "partner_logistik",
                name = "Logistik Kilat Rakyat",
                handle = "@logistik_rakyat",
                uid = "user_logistik_rakyat",
                category = "Logistik & Ekspedisi",
                description = "Layanan penjemputan paket sameday & logistik antarkota khusus mendukung distribusi produk UMKM nusantara.",
                address = "Hub Logistik Barat No. 8, Cengkareng, Jakarta Barat",
                phone = "+62 812-3344-5566",
                logoUrl = "https://images.unsplash.com/photo-1586528116311-ad8dd3c8310d?w=200",
                rating = 4.8f,
                reviewCount = 185,
                operatingHours = "07.30 - 20.00 WIB",
                isVerified = true,
                isOpen = true,
                catalog = listOf(
                    PartnerCatalogItem("log_1", "Pengiriman Sameday Dalam Kota (Max 5kg)", 15000.0, "Paket dijemput langsung ke lokasi toko/rumah dan sampai hari yang sama.", "Kurir Instan"),
                    PartnerCatalogItem("log_2", "Layanan Kargo Muatan Berat UMKM (Per 10kg)", 45000.0, "Ongkir ekonomis pengiriman barang dagangan dan konveksi antarkota.", "Kargo UMKM")
                )
            )
        )

        // The stored session token is read but does not change what is seeded.
        if (appContext?.let { TokenStore(it).getToken() } == null) {
        }

        // Conversations, messages, stories and calls start empty; the rest gets the lists built above.
        _conversations.value = emptyList()
        // No flow is assigned until every list above has been built and the token read has
        // returned. An exception in any earlier step therefore leaves all flows at their previous
        // values instead of leaving some seeded and some not.
        _messagesByConversation.value = emptyMap()
        // Assigning an empty list when the flow already holds an empty list emits nothing, because
        // `StateFlow` drops values equal to the current one.
        _statusStories.value = emptyList()
        _callRecords.value = emptyList()
        // `initialTxs` is rebuilt from a fresh `now` on every call, so its timestamps move forward
        // with each reseed.
        _walletTransactions.value = initialTxs
        // Moment expiries are relative to this call's `now`. A later reseed therefore renews every
        // live pin for another 24 hours from its shifted timestamp.
        _moments.value = initialMoments
        // Seeded mini programs carry no timestamps, so every reseed assigns the same content.
        _miniPrograms.value = initialMiniPrograms
        // Replaces the partner list wholesale. Changes made to a partner after seeding, such as
        // `isOpen`, are lost on the next reseed.
        _hubPartners.value = initialHubPartners
    }
}
