/*
 * Enumerates the five delivery states a message can report, including failure.
 */
package id.garleria.android.data.model

enum class MessageStatus { SENDING, SENT, DELIVERED, READ, FAILED }
