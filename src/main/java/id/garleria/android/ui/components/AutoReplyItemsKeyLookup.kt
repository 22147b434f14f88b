/*
 * Adapts key into an index lookup on items; out-of-range indexes throw.
 */
package id.garleria.android.ui.components

fun AutoReplyItemsKeyLookup(
    key: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any {
    return { index: Int -> key(items[index]) }
}
