/*
 * A content-type function that returns null for every item.
 */
package cn.ralnorel.xiaowo

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
