/*
 * Ignores item and always returns null, whatever is passed in.
 */
package id.garleria.android.ui.components

fun AutoReplyItemsNoContentType(item: Any?): Nothing? {
    return null
}
