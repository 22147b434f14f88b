package id.garleria.android.ui.screens

// Maps a list index to the content type of the item at that index
class ProfileScreenContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
