/*
 * Content-type function that returns null for every item, whatever it is.
 */
package cn.ralnorel.xiaowo

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
