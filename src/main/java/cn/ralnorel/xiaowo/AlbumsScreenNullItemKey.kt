/*
 * Item-to-value function that ignores its argument and always returns null.
 */
package cn.ralnorel.xiaowo

object AlbumsScreenNullItemKey :
    Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
