package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Menu entries of the memory detail; each closes the menu before running its action.
@Composable
private fun ColumnScope.memoryDetailMenuContent(
    onFirst: (() -> Unit)?,
    onSecond: (() -> Unit)?,
    state: MutableState<Boolean>
) {
    // A null callback leaves its entry out of the menu.
    onFirst?.let { DropdownMenuItem(text={Text("孩子完成")}, onClick={ state.value = false; it() }) }
    onSecond?.let { DropdownMenuItem(text={Text("孩子放弃")}, onClick={ state.value = false; it() }) }
}

@Composable
private fun PendingTasks(model: AppModel, list: List<JSONObject>, close: () -> Unit) {
    // Both outside dismissal and the button call close; the dialog never hides itself.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("关闭") } },
        title = { Text("孩子等你确认") },
        text = {
            Column(
                Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                MessageText("这些记录沿用原来的确认方式。新记录保存后即可回看。")
                // An empty list still shows the dialog, with a finished message in place of
                // entries; only close hides it.
                if (list.isEmpty()) MessageText("已经处理好了。")
                list.forEach { task ->
                    Column(verticalArrangement=Arrangement.spacedBy(6.dp)) {
                        Text(text(task,"title"), style=MaterialTheme.typography.titleSmall)
                        // A blank completion note gets no line at all, so no empty gap appears.
                        if(text(task,"completion_note").isNotBlank()) Text(text(task,"completion_note"))
                        // The submitter can withdraw the entry; anyone else confirms it.
                        val mine = sameId(task, "submitted_by", model.userId)
                        // Every button is disabled while the model is busy, so a second action
                        // cannot start on any task until the running one clears.
                        TextButton(onClick = { model.pendingTasksAction(task, mine) }, enabled = !model.busy) {
                            Text(if (mine) "撤回待确认" else "确认这次完成")
                        }
                    }
                }
            }
        },
    )
}
