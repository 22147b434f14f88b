package id.garleria.android.ui.components

import id.garleria.android.data.model.StatusStory

/** Click action of a grid cell: passes its story to [onSelectStory]. */
internal class StatusStorySelectAction(
    private val onSelectStory: (StatusStory) -> Unit,
    private val story: StatusStory
) : () -> Unit {
    /**
     * The story is fixed when the action is built, so a different story needs a new instance.
     */
    override fun invoke() {
        onSelectStory(story)
    }
}
