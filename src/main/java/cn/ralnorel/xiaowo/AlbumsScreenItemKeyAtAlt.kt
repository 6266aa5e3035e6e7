/*
 * Maps a list index to the key computed for the item at that position.
 */
package cn.ralnorel.xiaowo

class AlbumsScreenItemKeyAtAlt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
