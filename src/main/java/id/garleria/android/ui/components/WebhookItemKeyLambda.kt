/*
 * Turns an index into the key of the list item at that position.
 */
package id.garleria.android.ui.components

class WebhookItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
