package id.garleria.android.ui.components

/** Default content type for grid items: none. */
object StatusGridNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items get the same value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
