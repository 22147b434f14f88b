/*
 * Defines a tag with an id, a name and a colour stored as a Long, which has a default value.
 */
package id.garleria.android.data.model

data class ContactTag(
    val id: String,
    val name: String,
    val colorHex: Long = 0xFF00A884
)
