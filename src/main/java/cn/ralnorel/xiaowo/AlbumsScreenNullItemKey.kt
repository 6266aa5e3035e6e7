package cn.ralnorel.xiaowo

/**
 * The key function returns null for every item.
 */
object AlbumsScreenNullItemKey :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? = null
}
