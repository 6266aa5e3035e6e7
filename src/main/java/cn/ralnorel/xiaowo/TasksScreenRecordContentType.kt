/*
 * Index-to-item adapter for content types over a record list; the index must lie within items.
 */
package cn.ralnorel.xiaowo

import org.json.JSONObject

class TasksScreenRecordContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
