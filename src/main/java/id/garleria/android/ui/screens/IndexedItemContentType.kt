/*
 * Turns a per-item content-type function into a per-index lookup over items.
 */
package id.garleria.android.ui.screens

private class IndexedItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
