package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.AutoReplyEngineConfig
import id.garleria.android.data.model.AutoReplyMatchResult
import id.garleria.android.data.model.AutoReplyMatchType
import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.model.AutoReplyScope
import id.garleria.android.data.model.BroadcastCampaign
import id.garleria.android.data.model.ContactTag
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.WebhookConfig
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object ChatRepository {
    private var appContext: Context? = null
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    // Current User
    private val _currentUser = MutableStateFlow(defaultUsers[0])

    // Conversations
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())

    // Messages by conversation ID
    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())

    // --- Auto-Reply System ---
    private val initialAutoReplies: List<AutoReplyRule>
    private val _autoReplyRules: MutableStateFlow<List<AutoReplyRule>>

    private val _autoReplyEngineConfig: MutableStateFlow<AutoReplyEngineConfig>

    // Map to track when auto-replies are fired per conversation to respect cooldowns
    private val conversationCooldownMap: ConcurrentHashMap<String, Long>

    fun deleteAutoReplyRule(ruleId: String) {
        // The rule disappears from state immediately, and persistence runs later on the background
        // scope.
        _autoReplyRules.update { list -> list.filter { it.id != ruleId } }
        scope.launch { persistAutoReplyRuleDeletion(ruleId) }
    }

    fun recordRuleTriggered(ruleId: String) {
        _autoReplyRules.update { list ->
            list.map { rule ->
                if (rule.id == ruleId) {
                    rule.copy(
                        triggerCount = rule.triggerCount + 1,
                        lastTriggeredTime = System.currentTimeMillis()
                    )
                } else rule
            }
        }
    }

    fun resetAutoReplyPresets() {
        // Restoring the initial list discards added rules, edits and trigger counts accumulated
        // since.
        _autoReplyRules.value = initialAutoReplies
    }

    // --- Enterprise Advanced Tools State ---
    private val _broadcastCampaigns: MutableStateFlow<List<BroadcastCampaign>>

    // We expose an immutable view
    val broadcastCampaigns: StateFlow<List<BroadcastCampaign>>
    private val _contactTags: MutableStateFlow<List<ContactTag>>
    val contactTags: StateFlow<List<ContactTag>>
    private val _webhooks: MutableStateFlow<List<WebhookConfig>>
    val webhooks: StateFlow<List<WebhookConfig>>

    /**
     * Formats dynamic variable placeholders in templates.
     * Supports: {name}, {sender_name}, {time}, {date}, {conv_name}, {my_name}, {app_name}
     */
    private fun formatReplyTemplate(template: String, senderName: String, conversationName: String): String {
        val now = System.currentTimeMillis()
        // 'WIB' is literal text. The hour comes from the device's default time zone, so 14:05
        // renders as "14:05 WIB".
        val timeFormat = java.text.SimpleDateFormat("HH:mm 'WIB'", java.util.Locale("id", "ID"))
        val dateFormat = java.text.SimpleDateFormat("dd MMMM yyyy", java.util.Locale("id", "ID"))
        
        val formattedTime = timeFormat.format(java.util.Date(now))
        val formattedDate = dateFormat.format(java.util.Date(now))
        val myName = _currentUser.value.displayName

        // Each replace also scans text inserted by earlier ones, so a sender name containing
        // "{date}" ends up showing the date.
        return template
            .replace("{sender_name}", senderName)
            .replace("{name}", senderName)
            .replace("{time}", formattedTime)
            .replace("{date}", formattedDate)
            .replace("{conv_name}", conversationName)
            .replace("{my_name}", myName)
            .replace("{app_name}", "GARLERIA")
    }

    /**
     * Evaluates incoming message against auto-reply rules.
     * Returns [AutoReplyMatchResult] if a match was found (respecting conversation cooldowns),
     * or null if no reply should be delivered.
     */
    fun evaluateAutoReplyRule(
        messageContent: String,
        senderName: String = "Pengguna",
        conversationName: String = "Obrolan",
        conversationType: ConversationType = ConversationType.PRIVATE,
        conversationId: String? = null,
        ignoreScope: Boolean = false,
        ignoreCooldown: Boolean = false
    ): AutoReplyMatchResult? {
        val config = _autoReplyEngineConfig.value
        // A disabled engine returns before the cooldown map is read or written.
        if (!config.isEnabled) return null

        // 1. Check Cooldown (if conversationId is provided)
        val now = System.currentTimeMillis()
        // A conversation with no recorded reply reads as 0L, so its first message always passes.
        // With cooldownSeconds = 30 the window is 30000 ms, and a value of 0 never suppresses
        // anything.
        if (conversationId != null && !ignoreCooldown) {
            val lastReplyTime = conversationCooldownMap[conversationId] ?: 0L
            val cooldownMs = config.cooldownSeconds * 1000L
            if (now - lastReplyTime < cooldownMs) {
                // Cooldown active! Suppressed.
                return null
            }
        }

        // 2. Evaluate rules
        val cleanContent = messageContent.trim().lowercase()
        // Whitespace-only messages never trigger a reply and never start a cooldown.
        if (cleanContent.isEmpty()) return null

        // Higher priority is tried first, and the first matching rule wins. The sort is stable, so
        // rules with equal priority keep their list order.
        val activeRules = _autoReplyRules.value
            .filter { it.isEnabled }
            .sortedByDescending { it.priority }

        for (rule in activeRules) {
            // Scope Filter Matcher
            if (!ignoreScope) {
                // Because this when is used as an expression, adding a new AutoReplyScope value
                // will not compile until it is mapped here.
                val scopeMatches = when (rule.scope) {
                    AutoReplyScope.ALL_CHATS -> true
                    AutoReplyScope.DIRECT_ONLY -> conversationType == ConversationType.PRIVATE
                    AutoReplyScope.GROUPS_ONLY -> conversationType == ConversationType.GROUP || conversationType == ConversationType.TEAM
                    AutoReplyScope.OFFICIAL_ONLY -> conversationType == ConversationType.OFFICIAL_ACCOUNT || conversationType == ConversationType.AI_ASSISTANT
                }
                if (!scopeMatches) continue
            }

            // Content Filter Matcher (handles keywords, multi-keywords, and RegEx)
            val matchedKwString = findMatchingKeyword(cleanContent, rule)
            if (matchedKwString != null) {
                val finalReply = formatReplyTemplate(rule.replyMessage, senderName, conversationName)
                val prefixLabel = if (config.includeAutoReplyTag) "🤖 [Auto-Reply]:\n" else ""
                val finalizedReply = prefixLabel + finalReply

                // Apply Cooldown registry updates
                if (conversationId != null) {
                    // The cooldown starts only when a rule actually matches, and it is stamped
                    // even when ignoreCooldown is true. Messages that match nothing leave the
                    // window untouched.
                    conversationCooldownMap[conversationId] = now
                }

                return AutoReplyMatchResult(
                    rule = rule,
                    matchedKeyword = matchedKwString,
                    formattedReplyMessage = finalizedReply
                )
            }
        }
        
        return null
    }

    private fun findMatchingKeyword(cleanContent: String, rule: AutoReplyRule): String? {
        val kws = rule.allKeywords
        // A rule without keywords can never match, whatever its match type.
        if (kws.isEmpty()) return null

        return when (rule.matchType) {
            AutoReplyMatchType.EXACT -> {
                kws.firstOrNull { kw -> cleanContent.equals(kw, ignoreCase = true) }
            }
            AutoReplyMatchType.STARTS_WITH -> {
                kws.firstOrNull { kw -> cleanContent.startsWith(kw, ignoreCase = true) }
            }
            AutoReplyMatchType.CONTAINS -> {
                kws.firstOrNull { kw -> cleanContent.contains(kw, ignoreCase = true) }
            }
            AutoReplyMatchType.REGEX -> {
                kws.firstOrNull { kw ->
                    try {
                        // Patterns are compiled on every evaluation and run against the trimmed,
                        // lowercased text. An invalid pattern counts as no match, so the remaining
                        // keywords and rules are still tried.
                        val regex = Regex(kw, RegexOption.IGNORE_CASE)
                        regex.containsMatchIn(cleanContent)
                    } catch (_: Exception) {
                        false
                    }
                }
            }
        }
    }

    /**
     * Injects a simulated incoming message from a customer contact.
     */
    fun simulateIncomingCustomerMessage(
        conversationId: String,
        content: String,
        senderName: String = "Pelanggan Baru"
    ) {
        // The sound plays before the lookup, so it plays even when the conversation id is unknown
        // and the method returns early.
        appContext?.let { GarleriaSoundPlayer.playSignatureSound(it) }

        // An unknown conversation id adds no message and produces no auto-reply.
        val targetConv = _conversations.value.firstOrNull { it.id == conversationId } ?: return

        val incomingId = "msg_sim_${java.util.UUID.randomUUID().toString().take(8)}"
        val timestamp = System.currentTimeMillis()
        val incomingMsg = Message(
            incomingId,
            conversationId,
            "user_customer_sim",
            senderName,
            "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
            content,
            MessageType.TEXT,
            status = MessageStatus.READ,
            timestamp = timestamp
        )

        _messagesByConversation.update { map ->
            val existing = map[conversationId] ?: emptyList()
            map + (conversationId to (existing + incomingMsg))
        }

        // Update the conversation preview and keep the list ordered by latest activity
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) {
                    // The list is re-sorted after this update, which moves the conversation to the
                    // top.
                    conv.copy(
                        lastMessage = "$senderName: $content",
                        lastMessageTime = timestamp,
                        lastMessageType = MessageType.TEXT,
                        lastMessageStatus = MessageStatus.READ,
                        lastMessageSenderId = "user_customer_sim"
                    )
                } else conv
            }.sortedByDescending { it.lastMessageTime }
        }

        // Evaluation runs on Dispatchers.Default. It uses the name and type captured in targetConv
        // before the preview update.
        scope.launch {
            val match = evaluateAutoReplyRule(
                messageContent = content,
                senderName = senderName,
                conversationName = targetConv.name,
                conversationType = targetConv.type,
                conversationId = conversationId
            )
            if (match != null) {
                // triggerCount and lastTriggeredTime change only when a reply is actually sent.
                recordRuleTriggered(match.rule.id)
                sendMessage(
                    conversationId = conversationId,
                    content = match.formattedReplyMessage,
                    type = MessageType.TEXT
                )
            }
        }
    }

    /**
     * Broadcast Campaign Engine
     * Blasts a unified message to all conversation IDs matching a specified target contact tag.
     */
    fun sendBroadcastCampaign(
        title: String,
        messageText: String,
        targetTag: String
    ): BroadcastCampaign {
        val allConvs = _conversations.value
        
        // Filter target conversations based on selected tag
        val targets = if (targetTag == "Semua Kontak") {
            // "Semua Kontak" targets every conversation. Any other value must equal a tag name
            // exactly, case included.
            allConvs
        } else {
            allConvs.filter { it.contactTags.contains(targetTag) }
        }

        // The id takes the first 6 characters of a random UUID.
        val campId = "camp_${java.util.UUID.randomUUID().toString().substring(0, 6)}"
        // Both counts are at least 1. With zero matching conversations the campaign still records
        // 1 recipient and 1 delivery, but no message is sent.
        val campaign = BroadcastCampaign(
            id = campId,
            title = title,
            messageText = messageText,
            targetTag = targetTag,
            recipientCount = targets.size.coerceAtLeast(1),
            timestamp = System.currentTimeMillis(),
            successfulDeliveries = targets.size.coerceAtLeast(1)
        )

        // The newest campaign is placed first in the list.
        _broadcastCampaigns.update { listOf(campaign) + it }

        // Inject the message directly into each target chat room
        targets.forEach { chat ->
            sendMessage(
                conversationId = chat.id,
                content = "📢 [SIARAN MASSAL: $title]\n$messageText",
                type = MessageType.TEXT
            )
        }

        return campaign
    }

    /**
     * Contact Management Centre
     */
    fun addContactTag(name: String, colorHex: Long = 0xFF00A884) {
        val tagId = "tag_${java.util.UUID.randomUUID().toString().substring(0, 6)}"
        val newTag = ContactTag(id = tagId, name = name, colorHex = colorHex)
        _contactTags.update { it + newTag }
    }

    fun toggleTagForConversation(conversationId: String, tagName: String) {
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) {
                    val currentTags = conv.contactTags.toMutableList()
                    if (currentTags.contains(tagName)) {
                        // remove drops only the first occurrence of the name, so a tag listed
                        // twice needs two toggles to clear.
                        currentTags.remove(tagName)
                    } else {
                        currentTags.add(tagName)
                    }
                    conv.copy(contactTags = currentTags)
                } else conv
            }
        }
    }

    /**
     * Custom Webhooks Manager
     */
    fun addWebhook(name: String, endpointUrl: String, triggerEvent: String = "Pesan Masuk (on_message_received)") {
        val whId = "wh_${java.util.UUID.randomUUID().toString().substring(0, 6)}"
        val whook = WebhookConfig(
            id = whId,
            name = name,
            endpointUrl = endpointUrl,
            triggerEvent = triggerEvent,
            isEnabled = true
        )
        // The newest webhook is placed first, while contact tags are appended at the end.
        _webhooks.update { listOf(whook) + it }
    }

}
