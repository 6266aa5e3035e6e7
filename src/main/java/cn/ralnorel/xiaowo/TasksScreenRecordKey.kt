/*
 * Turns a per-record key function into a lookup of a key by index over items.
 */
package cn.ralnorel.xiaowo

import org.json.JSONObject

class TasksScreenRecordKey(
    private val key: (Any) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
