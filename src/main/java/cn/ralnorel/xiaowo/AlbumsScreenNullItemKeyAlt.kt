/*
 * Same as AlbumsScreenNullItemKey: it ignores the item and always returns null.
 */
package cn.ralnorel.xiaowo

object AlbumsScreenNullItemKeyAlt :
    Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
