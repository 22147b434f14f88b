package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.AutoReplyCategory
import id.garleria.android.data.model.AutoReplyEngineConfig
import id.garleria.android.data.model.AutoReplyMatchType
import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.model.AutoReplyScope
import id.garleria.android.data.model.BroadcastCampaign
import id.garleria.android.data.model.BroadcastMessageSession
import id.garleria.android.data.model.BroadcastRecipient
import id.garleria.android.data.model.BroadcastRecipientStatus
import id.garleria.android.data.model.BroadcastSessionStatus
import id.garleria.android.data.model.ChatBranch
import id.garleria.android.data.model.ChecklistItem
import id.garleria.android.data.model.ContactTag
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.StoragePolicySettings
import id.garleria.android.data.model.User
import id.garleria.android.data.model.WebhookConfig
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * This is a single process-wide instance. Each collection sits in a private MutableStateFlow and
 * is exposed through asStateFlow, so only this object can replace the values. Collectors get the
 * current value at once, then each later replacement. Assigning a value equal to the current one
 * does not notify them.
 */
object ChatRepository {
    /**
     * This stays null until something outside this object assigns it. Code that needs a Context
     * must handle the null case.
     */
    var appContext: Context? = null

    // Runs before the sample data below is built
    init {
        // Kotlin runs init blocks and property initializers in the order they are written. When
        // these three calls run, only declarations above this block have been assigned. Every flow
        // and list declared below is not yet set, so a call that needs one of them only works if
        // that property is moved above this block.
        seedInitialData()
        startMnesiaTtlGarbageCollector()
        observeWebSocketCallEvents()
    }

    /**
     * This is a fixed-id profile for when no one is signed in. It is declared after the init
     * block, so the calls there cannot read it.
     */
    private val unauthenticatedUser = User(
        id = "guest_unauthenticated",
        email = "",
        name = "Pengguna Baru",
        photoUrl = "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=200",
        description = "Silakan Masuk ke GARLERIA 🇮🇩"
    )

    // --- Chat Branch Simulation Data ---
    private val initialBranches = listOf(
        ChatBranch(
            id = "branch_storage_dedup",
            parentConversationId = "conv_team_garleria",
            title = "Kompresi Otomatis & Dedup Lampiran",
            description = "Resize dan kompresi media sebelum simpan, dedup hash SHA-256 dan TTL retention 5 hari",
            startedByUserId = "user_me",
            startedByUserName = "Dimas Hartono",
            startedAt = System.currentTimeMillis() - 7_200_000L,
            assignedMentions = listOf("Andi Pratama", "Citra Lestari"),
            checklist = listOf(
                ChecklistItem("cl_1", "Planning (Riset SHA-256 & WebP/H.264)", true, "Dimas Hartono", estimationHours = 16),
                ChecklistItem("cl_2", "Action (Tentukan batas 25MB & TTL 5 hari)", true, "Andi Pratama", estimationHours = 16),
                ChecklistItem("cl_3", "Doing (Implementasi pipeline resize gambar)", true, "Citra Lestari", estimationHours = 16),
                ChecklistItem("cl_4", "Implementation (Sambungkan Cloudflare R2)", false, estimationHours = 24),
                ChecklistItem("cl_5", "Correction (Validasi integritas checksum)", false, estimationHours = 24)
            )
        ),
        ChatBranch(
            id = "branch_shared_inbox",
            parentConversationId = "conv_team_garleria",
            title = "Shared/Team Inbox Anti-Dobel Balas",
            description = "Multi-admin handle obrolan bersama dengan status penugasan real-time",
            startedByUserId = "user_me",
            startedByUserName = "Dimas Hartono",
            startedAt = System.currentTimeMillis() - 14_400_000L,
            assignedMentions = listOf("Andi Pratama", "Budi Santoso"),
            checklist = listOf(
                ChecklistItem("cl_b1", "Planning (Alur operasional CS UMKM)", true, "Andi Pratama", estimationHours = 16),
                ChecklistItem("cl_b2", "Action (Tag status 'Sedang ditangani oleh')", true, "Budi Santoso", estimationHours = 16),
                ChecklistItem("cl_b3", "Doing (Sinkronisasi status realtime)", false, estimationHours = 24),
                ChecklistItem("cl_b4", "Implementation (Filter Shared Inbox)", false, estimationHours = 24),
                ChecklistItem("cl_b5", "Correction (Uji multi-admin serentak)", false, estimationHours = 24)
            )
        ),
        ChatBranch(
            id = "branch_privat_review",
            parentConversationId = "conv_andi",
            title = "Review Socket.IO & Arsitektur",
            description = "Pengecekan protokol WebSocket dan fallback HTTP long-polling",
            startedByUserId = "user_andi",
            startedByUserName = "Andi Pratama",
            startedAt = System.currentTimeMillis() - 3_600_000L,
            assignedMentions = listOf("Andi Pratama", "Dimas Hartono"),
            checklist = listOf(
                ChecklistItem("cl_p1", "Planning", true, "Andi Pratama", estimationHours = 16),
                ChecklistItem("cl_p2", "Action", true, "Dimas Hartono", estimationHours = 16),
                ChecklistItem("cl_p3", "Doing", true, "Andi Pratama", estimationHours = 16),
                ChecklistItem("cl_p4", "Implementation", true, "Andi Pratama", estimationHours = 16),
                ChecklistItem("cl_p5", "Correction", false, estimationHours = 24)
            )
        )
    )

    /**
     * Branches start from the three samples. Any change must replace the whole list through
     * _branches, because the public branches flow is read-only.
     */
    private val _branches = MutableStateFlow(initialBranches)
    val branches = _branches.asStateFlow()

    // --- Storage & Activity Policy Ekstrem ---
    private val _storagePolicy = MutableStateFlow(StoragePolicySettings())
    /**
     * Every setting starts at the StoragePolicySettings defaults until a caller replaces the
     * value.
     */
    val storagePolicy = _storagePolicy.asStateFlow()

    // --- Web Auto-Reply (Auto Responder Engine) ---
    private val initialAutoReplies = listOf(
        AutoReplyRule(
            id = "ar_greeting",
            title = "Salam & Sapaan Hangat",
            keywords = "halo, hai, assalamualaikum, selamat pagi, selamat siang, selamat sore, selamat malam, pagi, siang, sore, malam",
            triggerList = listOf("halo", "hai", "assalamualaikum", "selamat pagi", "selamat siang", "selamat sore", "selamat malam", "pagi", "siang", "sore", "malam"),
            replyMessage = "Halo {sender_name}! 👋 Terima kasih telah menghubungi kami di GARLERIA 🇮🇩.\nAda yang bisa kami bantu seputar fitur aplikasi, kolaborasi tim, atau layanan hari ini?",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.GREETING,
            scope = AutoReplyScope.ALL_CHATS,
            isActive = true,
            priority = 10
        ),
        AutoReplyRule(
            id = "ar_hours",
            title = "Jam Operasional & Pelayanan",
            keywords = "jam buka, jam kerja, operasional, jadwal buka, buka jam, tutup jam, hari kerja",
            triggerList = listOf("jam buka", "jam kerja", "operasional", "jadwal buka", "buka jam", "tutup jam", "hari kerja"),
            replyMessage = "⏰ Jam Operasional Resmi:\n• Senin – Jumat: 08.00 – 17.00 WIB\n• Sabtu: 09.00 – 15.00 WIB\n• Minggu & Hari Libur Nasional: Tutup\nPesan yang masuk di luar jam kerja akan kami respons segera pada jam operasional aktif berikutnya.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.BUSINESS_HOURS,
            scope = AutoReplyScope.ALL_CHATS,
            isActive = true,
            priority = 8
        ),
        AutoReplyRule(
            id = "ar_price",
            title = "Daftar Harga & Tarif Layanan",
            keywords = "harga, biaya, pricelist, tarif, paket, bayar berapa, gratis",
            triggerList = listOf("harga", "biaya", "pricelist", "tarif", "paket", "bayar berapa", "gratis"),
            replyMessage = "💰 Info Biaya Layanan:\n• Fitur chat, panggilan, dan task branch: 100% GRATIS!\n• Dompet Digital GARLERIA Pay: Bebas biaya transfer & scan QRIS (Rp 0).\n• Paket Enterprise Tim & Cloud Storage: Tersedia opsi kuota fleksibel di menu Hub Layanan.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.FAQ,
            scope = AutoReplyScope.ALL_CHATS,
            isActive = true,
            priority = 7
        ),
        AutoReplyRule(
            id = "ar_payment",
            title = "Metode Pembayaran & QRIS",
            keywords = "bayar, pembayaran, qris, transfer, saldo, rekening, metode bayar",
            triggerList = listOf("bayar", "pembayaran", "qris", "transfer", "saldo", "rekening", "metode bayar"),
            replyMessage = "💳 Metode Pembayaran yang Didukung:\n1. Scan QRIS Nasional (Semua Bank & Dompet Digital)\n2. Saldo Dompet GARLERIA Pay (Instan tanpa admin)\n3. Virtual Account & Transfer Bank (BCA, Mandiri, BRI, BNI)\nSemua transaksi aman dan langsung terverifikasi otomatis 🛡️.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.PAYMENT,
            scope = AutoReplyScope.ALL_CHATS,
            isActive = true,
            priority = 6
        ),
        AutoReplyRule(
            id = "ar_location",
            title = "Alamat Kantor & Lokasi",
            keywords = "alamat, lokasi, kantor, posisi, dimana kantor, maps",
            triggerList = listOf("alamat", "lokasi", "kantor", "posisi", "dimana kantor", "maps"),
            replyMessage = "📍 Lokasi Kantor Operasional:\nGARLERIA Digital Hub Nusantara, Lantai 4\nJl. Contoh Raya No. 1, Kota Contoh 10000\nGoogle Maps: https://maps.google.com/?q=Jl+Contoh+Raya",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.LOCATION,
            scope = AutoReplyScope.ALL_CHATS,
            isActive = true,
            priority = 5
        ),
        AutoReplyRule(
            id = "ar_support",
            title = "Kontak CS & Bantuan Darurat",
            keywords = "cs, admin, bantuan, help, komplain, kontak, call center",
            triggerList = listOf("cs", "admin", "bantuan", "help", "komplain", "kontak", "call center"),
            replyMessage = "📞 Layanan Bantuan & Customer Support:\n• Call Center Bebas Pulsa: 0800-1-GARLERIA (742428)\n• WhatsApp Dukungan: +62 812-3456-7890\n• Email Resmi: support@helpdesk.example\nTim dukungan kami akan segera merespons pesan Anda!",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.SUPPORT,
            scope = AutoReplyScope.ALL_CHATS,
            isActive = true,
            priority = 5
        ),
        AutoReplyRule(
            id = "ar_order",
            title = "Format Pemesanan / Order",
            keywords = "pesan, cara order, format order, beli, checkout",
            triggerList = listOf("pesan", "cara order", "format order", "beli", "checkout"),
            replyMessage = "🛍️ Format Pemesanan Cepat:\n• Nama Pemesan:\n• Nomor HP:\n• Alamat Lengkap Pengiriman:\n• Item & Jumlah Pesanan:\n• Catatan Tambahan:\nSilakan lengkapi format di atas agar pesanan Anda dapat segera kami proses 📦.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.ORDER,
            scope = AutoReplyScope.ALL_CHATS,
            isActive = true,
            priority = 4
        )
    )
    /**
     * In each seeded rule, triggerList is the keywords string split on ", ", for example "halo,
     * hai" becomes ["halo", "hai"]. Change both fields together so they stay in step. Under
     * CONTAINS, some triggers overlap. "bayar berapa" contains both the ar_price trigger "bayar
     * berapa" and the ar_payment trigger "bayar", with priorities 7 and 6. ar_location and
     * ar_support share priority 5.
     */
    private val _autoReplyRules = MutableStateFlow(initialAutoReplies)
    val autoReplyRules = _autoReplyRules.asStateFlow()

    private val _autoReplyEngineConfig = MutableStateFlow(AutoReplyEngineConfig())
    /**
     * The engine starts from AutoReplyEngineConfig defaults.
     */
    val autoReplyEngineConfig = _autoReplyEngineConfig.asStateFlow()

    // Cooldown map: ConversationId -> last auto reply timestamp in millis
    private val conversationCooldownMap = ConcurrentHashMap<String, Long>()

    // --- Campaign Blast Engine Data ---
    private val initialCampaigns = listOf(
        BroadcastCampaign(
            id = "camp_1",
            name = "Pengumuman Sprint Baru",
            message = "Selamat pagi tim! Hari ini sprint 7 hari untuk fitur Storage & Branch resmi dimulai. Mohon ceklist target masing-masing.",
            targetAudience = "Tim Inti",
            totalRecipients = 4,
            timestamp = System.currentTimeMillis() - 86400000,
            successCount = 4
        )
    )
    /**
     * The single seeded campaign shows a fully successful send, with successCount equal to
     * totalRecipients (4 of 4).
     */
    private val _broadcastCampaigns = MutableStateFlow(initialCampaigns)
    val broadcastCampaigns = _broadcastCampaigns.asStateFlow()

    // --- Tag Kontak Kustom ---
    private val initialTags = listOf(
        ContactTag(id = "tag_1", name = "Pelanggan", color = 0xFF00A884),
        ContactTag(id = "tag_2", name = "Warga", color = 0xFF3B82F6),
        ContactTag(id = "tag_3", name = "Prospek", color = 0xFFF59E0B),
        ContactTag(id = "tag_4", name = "Tim Inti", color = 0xFF8B5CF6),
        ContactTag(id = "tag_5", name = "VIP", color = 0xFFEF4444)
    )
    /**
     * Colors are written as 0xAARRGGBB with alpha FF, so every tag is opaque. Because the top bit
     * is set, each literal exceeds Int.MAX_VALUE and Kotlin types it as Long.
     */
    private val _contactTags = MutableStateFlow(initialTags)
    val contactTags = _contactTags.asStateFlow()

    // --- Webhook Events Configuration ---
    private val initialWebhooks = listOf(
        WebhookConfig(
            id = "wh_1",
            name = "Webhook CRM & ERP Perusahaan",
            url = "https://api.crm.example/webhook/garleria-events",
            eventType = "Pesan Masuk (on_message_received)",
            isActive = true,
            lastTriggeredAt = System.currentTimeMillis() - 600000,
            lastStatus = "200 OK"
        ),
        WebhookConfig(
            id = "wh_2",
            name = "Notifikasi Tugas Selesai Slack",
            url = "https://hooks.slack.com/services/T00/B00/XXXX",
            eventType = "Tugas Selesai (on_task_done)",
            isActive = true,
            lastTriggeredAt = System.currentTimeMillis() - 2700000,
            lastStatus = "200 OK"
        )
    )
    /**
     * Both sample webhooks start active with lastStatus "200 OK". Their lastTriggeredAt values are
     * 10 and 45 minutes before startup (600000 and 2700000 ms).
     */
    private val _webhooks = MutableStateFlow(initialWebhooks)
    val webhooks = _webhooks.asStateFlow()

    // --- Broadcast Message Sessions ---
    private val initialBroadcastHistory = listOf(
        BroadcastMessageSession(
            id = "bcast_init_1",
            title = "Pengumuman Rilis Fitur GARLERIA 📢",
            content = "Halo rekan-rekan! Versi terbaru GARLERIA kini mendukung kompresi cerdas media, branch tugas kerja, dan utilitas pesan siaran massal. Selamat mencoba! 🇮🇩",
            messageType = MessageType.TEXT,
            recipients = listOf(
                BroadcastRecipient(defaultUsers.getOrNull(1) ?: defaultUsers[0], "conv_garleria_ai", BroadcastRecipientStatus.READ, 1.0f, "Dibaca oleh penerima 👁️", deliveredAt = System.currentTimeMillis() - 7_200_000L + 1200L, latencyMs = 320L),
                BroadcastRecipient(defaultUsers.getOrNull(2) ?: defaultUsers[0], "conv_umkm_nusantara", BroadcastRecipientStatus.DELIVERED, 1.0f, "Tersampaikan di perangkat tujuan ✓✓", deliveredAt = System.currentTimeMillis() - 7_200_000L + 2100L, latencyMs = 410L)
            ),
            status = BroadcastSessionStatus.COMPLETED,
            timestamp = System.currentTimeMillis() - 7_200_000L,
            startedAt = System.currentTimeMillis() - 7_200_000L,
            finishedAt = System.currentTimeMillis() - 7_200_000L + 4200L
        )
    )
    /**
     * The sample session's start and finish are 4200 ms apart (now − 7_200_000 to now − 7_200_000
     * + 4200). Its recipients' deliveredAt offsets of 1200 and 2100 ms fall inside that window.
     * Each System.currentTimeMillis() call is separate, so timestamp, startedAt and finishedAt can
     * differ from each other by a few milliseconds. The recipients use defaultUsers[1] and [2]
     * when those exist and otherwise fall back to defaultUsers[0], so defaultUsers must hold at
     * least one user or this initializer throws.
     */
    private val _broadcastSessions = MutableStateFlow(initialBroadcastHistory)
    val broadcastSessions = _broadcastSessions.asStateFlow()

    // Broadcast session currently being sent, or null
    private val _currentBroadcastSession = MutableStateFlow<BroadcastMessageSession?>(null)
    /**
     * Collectors see null between broadcasts, so they must handle the null case.
     */
    val currentBroadcastSession = _currentBroadcastSession.asStateFlow()
}
