/*
 * Turns a per-item key function into a lookup of a key by index.
 */
package cn.ralnorel.xiaowo

import org.json.JSONObject

class TasksScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
