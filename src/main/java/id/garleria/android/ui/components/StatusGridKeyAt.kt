/*
 * Turns a grid index into an item key via key(items[index]).
 */
package id.garleria.android.ui.components

class StatusGridKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
