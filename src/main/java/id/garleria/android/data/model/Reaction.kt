/*
 * Immutable record pairing one emoji with the reacting user's id and name.
 */
package id.garleria.android.data.model

data class Reaction(
    val emoji: String,
    val userId: String,
    val userName: String
)
