package id.garleria.android.ui.components

// Key selector used by items(); returning null lets the list use position-based keys.
object ItemsKeyDefault : (Any?) -> Nothing? {
    /**
     * Every item gets null, so keys follow list position.
     */
    override fun invoke(it: Any?): Nothing? = null
}
