/*
 * Same index-to-item lookup as ItemContentTypeAt, but it takes a star-projected list.
 */
package cn.ralnorel.xiaowo

class ItemContentTypeAtAlt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
