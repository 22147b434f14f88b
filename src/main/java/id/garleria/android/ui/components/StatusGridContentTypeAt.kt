/*
 * Turns a grid index into a content type by applying contentType to items[index].
 */
package id.garleria.android.ui.components

class StatusGridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
