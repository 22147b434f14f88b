package id.garleria.android.ui.components

// Default content type for lazy list items: none.
object WebhooksTabDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
