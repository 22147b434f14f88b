package id.garleria.android.ui.components

// Content type selector used by items(); null puts every item under one content type.
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share that one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
