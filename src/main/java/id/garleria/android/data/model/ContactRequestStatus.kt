/*
 * Possible states of a contact request; new requests default to PENDING.
 */
package id.garleria.android.data.model

enum class ContactRequestStatus {
    PENDING, ACCEPTED, REJECTED
}
