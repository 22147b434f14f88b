/*
 * Lists the five kinds of conversation; Conversation defaults to PRIVATE.
 */
package id.garleria.android.data.model

enum class ConversationType {
    PRIVATE,
    GROUP,
    TEAM,
    OFFICIAL_ACCOUNT,
    AI_ASSISTANT
}
