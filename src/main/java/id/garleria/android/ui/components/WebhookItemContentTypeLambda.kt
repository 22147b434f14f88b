/*
 * Adapts a per-item content-type function to an index, looking the item up by position.
 */
package id.garleria.android.ui.components

class WebhookItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
