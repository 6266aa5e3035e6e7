/*
 * Builds the dropdown menu body for one task as a single edit-task item. Clicking that item runs
 * TasksScreenEditTask, which hides the menu and passes the task to the editor state.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * The handler is remembered keyed on the task, so it is rebuilt only when a different task is
 * shown.
 */
internal fun tasksScreenItemMenuContent(
    task: JSONObject,
    menuState: MutableState<Boolean>,
    taskEditorState: MutableState<JSONObject>,
): @Composable ColumnScope.() -> Unit = {
    val onClick = remember(task) { TasksScreenEditTask(task, menuState, taskEditorState) }
    DropdownMenuItem(
        text = ComposableSingletonsTasksScreen.editTaskText,
        onClick = onClick,
    )
}
