package cn.ralnorel.xiaowo

// 把 LazyListScope.items 的 (T) -> Any? 回调转成 (Int) -> Any? 类型。
private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Reads the item at i; an index outside items throws.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
