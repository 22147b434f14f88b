/*
 * Distinguishes voice calls from video calls in call records.
 */
package id.garleria.android.data.model

enum class CallType {
    VOICE, VIDEO
}
