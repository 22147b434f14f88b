/*
 * A content-type function that ignores its item and always returns null.
 */
package id.garleria.android.ui.screens

private class NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
