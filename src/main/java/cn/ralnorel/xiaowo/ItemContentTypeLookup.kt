/*
 * Maps a lazy-list index to the content type of the item there.
 */
package cn.ralnorel.xiaowo

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
