package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun TaskEmpty(
    title: String,
    body: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        MessageText(body)
    }
}

@Composable
private fun TaskEditor(
    model: AppModel,
    seed: JSONObject,
    onClose: () -> Unit
) {
    // These fields are remembered without keys, so they are seeded once. A later change to seed
    // does not reset what the user typed.
    var title by remember { mutableStateOf(text(seed, "title")) }
    var note by remember { mutableStateOf(text(seed, "note")) }
    // The revision is held as state so that reloading can adopt the list's newer revision. Save
    // and delete send this value, not the seed's.
    var revision by remember { mutableIntStateOf(seed.optInt("revision")) }
    var confirmDelete by remember { mutableStateOf(false) }
    // A seed with a blank identity is a new task, so the dialog shows the add wording and no
    // delete option.
    val exists = identity(seed).isNotBlank()
    // The same task as it currently stands in the loaded list, if it is there.
    val currentTask = items(model.state, "tasks")
        .firstOrNull { identity(it) == identity(seed) }
    // A conflict means the loaded list holds this task at a different revision than the editor. A
    // new task, or one no longer in the list, never conflicts.
    val conflict = currentTask?.let { current ->
        revision != current.optInt("revision")
    } ?: false
    // Dismissing by tapping outside or going back is ignored while busy, so the dialog stays open
    // until a save or delete finishes.
    val dismiss: () -> Unit = remember(model, onClose) {
        {
            if (!model.busy) {
                onClose()
            }
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = {
            Text(if (exists) "编辑小事" else "添一件想做的小事")
        },
        text = {
            TaskEditorContent(
                model = model,
                conflict = conflict,
                currentTask = currentTask,
                title = title,
                note = note,
                onTitleChange = { value -> title = value },
                onNoteChange = { value -> note = value },
                onRevisionChange = { value -> revision = value },
                onConfirmDeleteChange = { value -> confirmDelete = value }
            )
        },
        confirmButton = {
            TaskEditorActions(
                model = model,
                exists = exists,
                conflict = conflict,
                task = seed,
                title = title,
                note = note,
                revision = revision,
                confirmDelete = confirmDelete,
                onConfirmDeleteChange = { value -> confirmDelete = value }
            )
        },
        dismissButton = {
            TextButton(
                onClick = onClose,
                enabled = !model.busy
            ) {
                Text("收起")
            }
        }
    )
}

@Composable
private fun TaskEditorContent(
    model: AppModel,
    conflict: Boolean,
    currentTask: JSONObject?,
    title: String,
    note: String,
    onTitleChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onRevisionChange: (Int) -> Unit,
    onConfirmDeleteChange: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        NoticeText(model.feedback)
        MessageText(model.error)
        if (conflict) {
            NoticeText("清单刚和页面不一样。已载入最新内容，先看一眼再决定。")
        }
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("这件事") },
            singleLine = true,
            enabled = !model.busy
        )
        OutlinedTextField(
            value = note,
            onValueChange = onNoteChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("小提醒") },
            minLines = 2,
            enabled = !model.busy
        )
        // Reloading copies the list's title, note and revision into the editor, which clears the
        // conflict. It also cancels any pending delete confirmation.
        if (conflict && currentTask != null) {
            TextButton(
                onClick = {
                    onTitleChange(text(currentTask, "title"))
                    onNoteChange(text(currentTask, "note"))
                    onRevisionChange(currentTask.optInt("revision"))
                    onConfirmDeleteChange(false)
                },
                enabled = !model.busy
            ) {
                Text("重新载入")
            }
        }
    }
}

@Composable
private fun TaskEditorActions(
    model: AppModel,
    exists: Boolean,
    conflict: Boolean,
    task: JSONObject,
    title: String,
    note: String,
    revision: Int,
    confirmDelete: Boolean,
    onConfirmDeleteChange: (Boolean) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (confirmDelete) {
            TextButton(
                onClick = {
                    onConfirmDeleteChange(false)
                },
                enabled = !model.busy
            ) {
                Text("算了")
            }
            Button(
                onClick = {
                    model.deleteTask(identity(task), revision)
                },
                enabled = !model.busy
            ) {
                Text(if (model.busy) "正在删除" else "确认删除")
            }
        } else {
            // Delete takes two taps: this button only arms the confirmation. It is hidden during a
            // conflict.
            if (exists && !conflict) {
                TextButton(
                    onClick = {
                        onConfirmDeleteChange(true)
                    },
                    enabled = !model.busy
                ) {
                    Text("删除这件事")
                }
            }
            // Saving is blocked on a blank title, while busy, and during a conflict until the user
            // reloads.
            Button(
                onClick = {
                    model.saveTask(
                        identity(task),
                        title,
                        note,
                        revision
                    )
                },
                enabled = title.isNotBlank() && !model.busy && !conflict
            ) {
                Text(if (model.busy) "正在保存" else if (exists) "保存" else "添上")
            }
        }
    }
}
