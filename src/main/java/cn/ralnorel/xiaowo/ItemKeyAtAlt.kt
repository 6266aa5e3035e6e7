/*
 * Same index-to-item lookup as ItemKeyAt, but it takes a star-projected list.
 */
package cn.ralnorel.xiaowo

class ItemKeyAtAlt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
