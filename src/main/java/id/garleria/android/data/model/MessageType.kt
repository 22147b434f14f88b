/*
 * Enumerates the kinds of content a message can carry, including system entries.
 */
package id.garleria.android.data.model

enum class MessageType { TEXT, IMAGE, VIDEO, FILE, VOICE, LOCATION, CONTACT, SYSTEM }
