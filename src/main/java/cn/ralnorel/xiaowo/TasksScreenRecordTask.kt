/*
 * Click handler that stores the given task in the record-task state when it runs.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TasksScreenRecordTask(
    private val task: JSONObject,
    private val recordTaskState: MutableState<in JSONObject>,
) : () -> Unit {
    override fun invoke() {
        // The state is in-projected, so here it can only be written, not read back as a
        // JSONObject.
        recordTaskState.value = task
    }
}
