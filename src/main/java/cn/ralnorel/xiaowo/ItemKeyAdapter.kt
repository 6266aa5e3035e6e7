package cn.ralnorel.xiaowo

// 把 LazyListScope.items 的 (T) -> Any 回调转成按下标取键的 (Int) -> Any 类型。
private class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * i must index items, and the returned keys must be unique.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
