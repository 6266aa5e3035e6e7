/*
 * Adapts a per-item content-type function to the index-based form that a lazy list asks for.
 */
package cn.ralnorel.xiaowo

import org.json.JSONObject

class TasksScreenItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * For example, index 2 yields contentType(items[2]).
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
