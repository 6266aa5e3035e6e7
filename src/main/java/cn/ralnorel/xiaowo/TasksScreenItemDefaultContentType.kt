/*
 * Content-type function that returns null for any item, so items get no type.
 */
package cn.ralnorel.xiaowo

object TasksScreenItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
