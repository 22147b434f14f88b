/*
 * Saves a display-name edit through ChatRepository.updateProfile, reusing the user's phone and
 * avatar, shows a Toast with the outcome, and keeps the shared saving flag raised only while the
 * call runs.
 */
package id.garleria.android.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import id.garleria.android.data.model.User
import id.garleria.android.data.repository.ChatRepository

/** Saves the new display name; a blank edited bio falls back to the current one. */
internal fun updateDisplayName(
    cleanName: String,
    context: Context,
    isSaving: MutableState<Boolean>,
    tempBio: MutableState<String>,
    currentUser: State<User>,
    showEditNameDialog: MutableState<Boolean>
) {
    isSaving.value = true
    try {
        // Only the bio is trimmed here; cleanName is passed on exactly as received.
        val newBio = tempBio.value.trim()
        ChatRepository.updateProfile(
            cleanName,
            newBio.ifEmpty { currentUser.value.bio },
            currentUser.value.phone,
            currentUser.value.avatarUrl
        )
        Toast.makeText(context, "Nama berhasil diperbarui!", Toast.LENGTH_SHORT).show()
        // Closed only after success; after an exception the dialog stays open with its input.
        showEditNameDialog.value = false
    } catch (e: Exception) {
        Toast.makeText(context, "Gagal memperbarui nama: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        isSaving.value = false
    }
}
