/*
 * Maps a lazy-list index to the key of the item there.
 */
package cn.ralnorel.xiaowo

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
