/*
 * A no-argument callback that stores its bound message as the branch source and raises the
 * create-branch dialog flag; both are shared state passed in by the caller.
 */
package id.garleria.android.ui.screens

import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message

internal class CreateBranchAction(
    private val message: Message,
    private val branchSourceMessage: MutableState<Message?>,
    private val showCreateBranchDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
                branchSourceMessage.value = message
                showCreateBranchDialog.value = true
    }
}
