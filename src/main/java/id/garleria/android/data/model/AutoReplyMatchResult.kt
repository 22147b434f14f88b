package id.garleria.android.data.model

/**
 * Hasil pencocokan balasan otomatis.
 */
data class AutoReplyMatchResult(
    val rule: AutoReplyRule,
    val matchedKeyword: String,
    val evaluatedReply: String,
    val isTriggered: Boolean = true
)
