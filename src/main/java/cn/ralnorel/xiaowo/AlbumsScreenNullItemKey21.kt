package cn.ralnorel.xiaowo

/**
 * Same as AlbumsScreenNullItemKey: returns null for any item.
 */
object AlbumsScreenNullItemKey21 :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? = null
}
