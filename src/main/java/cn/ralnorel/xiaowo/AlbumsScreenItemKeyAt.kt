/*
 * Maps a list index to a lazy-list key by applying key to that item.
 */
package cn.ralnorel.xiaowo

class AlbumsScreenItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
