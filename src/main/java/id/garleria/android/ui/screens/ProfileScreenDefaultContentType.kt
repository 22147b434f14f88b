package id.garleria.android.ui.screens

// Default content type for list items: always null
object ProfileScreenDefaultContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
