/*
 * Key function that returns null for every item, whatever it is.
 */
package cn.ralnorel.xiaowo

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
