/*
 * Click handler that hides the item menu and then hands one task to the task-editor state.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TasksScreenEditTask(
    private val task: JSONObject,
    private val menuState: MutableState<Boolean>,
    private val taskEditorState: MutableState<JSONObject>,
) : () -> Unit {
    /**
     * Each run writes both states, and the editor state receives this task object itself rather
     * than a copy.
     */
    override fun invoke() {
        menuState.value = false
        taskEditorState.value = task
    }
}
