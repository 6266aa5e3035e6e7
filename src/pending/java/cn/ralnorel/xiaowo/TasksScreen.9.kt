package cn.ralnorel.xiaowo

import org.json.JSONObject

// Sends the task's transition: withdraw when asked, otherwise confirm, with the task's current revision.
private fun startTransition(model: AppModel, task: JSONObject, withdraw: Boolean) {
    model.mutate("/tasks/${identity(task)}/transition", body = json("action" to if (withdraw) "withdraw" else "confirm", "revision" to task.optInt("revision")))
}

/**
 * Missing or non-array key yields an empty list; each element, numbers included, becomes its
 * string form.
 */
fun JSONObject.ids(key: String): List<String> =
    optJSONArray(key)?.let { (0 until it.length()).map { index -> it.get(index).toString() } }.orEmpty()

@JvmName("idsOf")
fun ids(value: JSONObject, key: String): List<String> = value.ids(key)

private fun memoryDate(memory: JSONObject): String = memory.text("occurred_on").ifBlank { "以前的一次记录 · 日期待补" }

/**
 * With no creator, the legacy flag is ignored and only the legacy label shows.
 */
private fun memoryAuthor(model: AppModel, memory: JSONObject): String = if (memory.text("created_by").isBlank()) "历史记录" else "${memberName(model, memory.text("created_by"))} 记下${if (memory.optBoolean("legacy")) " · 历史记录" else ""}"
