package id.garleria.android.ui.screens

import androidx.compose.runtime.MutableState

/** Marks the given avatar URL as the one chosen for the profile. */
internal class SelectAvatarUrlAction(
    private val url: String,
    private val selectedAvatarUrl: MutableState<String>
) : () -> Unit {
    /**
     * Lets an instance be passed straight to any parameter expecting a () -> Unit callback.
     */
    override operator fun invoke() = selectAvatar()

    fun selectAvatar() {
        selectedAvatarUrl.value = url
    }
}
