/*
 * Saves the avatar picked in the photo dialog through ChatRepository.updateProfile, resending the
 * user's current name, bio and phone, and reports the result with a Toast while the shared saving
 * flag is set.
 */
package id.garleria.android.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import id.garleria.android.data.model.User
import id.garleria.android.data.repository.ChatRepository

/** Saves the selected avatar URL, keeping the other profile fields unchanged. */
internal fun updateProfilePhoto(
    context: Context,
    isSaving: MutableState<Boolean>,
    currentUser: State<User>,
    selectedAvatarUrl: MutableState<String>,
    showEditPhotoDialog: MutableState<Boolean>
) {
    isSaving.value = true
    try {
        ChatRepository.updateProfile(
            currentUser.value.displayName,
            currentUser.value.bio,
            currentUser.value.phone,
            selectedAvatarUrl.value
        )
        Toast.makeText(context, "Foto profil berhasil diperbarui!", Toast.LENGTH_SHORT).show()
        // Reached only when updateProfile returns without throwing; a failure leaves the dialog
        // open.
        showEditPhotoDialog.value = false
    } catch (e: Exception) {
        Toast.makeText(context, "Gagal menyimpan foto: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        // Cleared in finally so the flag resets on both success and failure.
        isSaving.value = false
    }
}
