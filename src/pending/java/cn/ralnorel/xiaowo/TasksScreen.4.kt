package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun TaskEditorFields(
    model: AppModel,
    hasRemoteUpdate: Boolean,
    editingItem: JSONObject?,
    editTitle: MutableState<String>,
    editNote: MutableState<String>,
    showSaveError: MutableState<Boolean>,
    editRevision: MutableIntState
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val editTitleValue = editTitle.value
        Field(
            value = editTitleValue,
            onValueChange = remember { { value: String -> editTitle.value = value } },
            label = "想一起做什么",
            enabled = !model.busy,
        )
        Field(
            value = editNote.value,
            onValueChange = remember { { value: String -> editNote.value = value } },
            label = "一点想法（可选）",
            singleLine = false,
            enabled = !model.busy,
        )
        // The error text appears only after a save has been attempted and no request is in flight,
        // so model.message is never shown before the user presses Save.
        if (showSaveError.value && !model.busy) {
            Text(model.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        if (hasRemoteUpdate) {
            // Callers must pass a non-null editingItem whenever hasRemoteUpdate is true, otherwise
            // this throws.
            MessageText("这件小事刚有更新。最新内容：${editingItem!!.text("title")} · ${editingItem.text("note")}")
            // Adopt the server's revision so the next save is based on the latest version
            TextButton(onClick = remember(editingItem) { { editRevision.intValue = editingItem.optInt("revision") } }) {
                Text("使用最新版本继续编辑")
            }
        }
    }
}

@Composable
private fun TaskEditorSaveButton(
    model: AppModel,
    hasRemoteUpdate: Boolean,
    isEditing: Boolean,
    editingItem: JSONObject?,
    dismissEditor: () -> Unit,
    editTitle: MutableState<String>,
    editNote: MutableState<String>,
    editRevision: MutableIntState,
    showSaveError: MutableState<Boolean>
) {
    // Save stays disabled while a remote update is pending, so the user must adopt the newer
    // revision before saving again.
    TextButton(
            onClick = remember(isEditing, model, editingItem, dismissEditor) {
                {
                    // The enabled check guarantees the title is non-blank, so the trimmed title is
                    // never empty.
                    val payload = json("title" to editTitle.value.trim(), "note" to editNote.value.trim())
                    // Only edits carry a revision, so a PATCH states which version it was based
                    // on; a new task is sent by POST without one.
                    if (isEditing) payload.put("revision", editRevision.intValue)
                    // The flag is raised before the request so that a failure message shows once
                    // busy clears; on success the editor is dismissed.
                    showSaveError.value = true
                    model.mutate(
                        path = if (isEditing) "/tasks/${identity(editingItem)}" else "/tasks",
                        method = if (isEditing) "PATCH" else "POST",
                        payload = payload,
                        success = { dismissEditor() },
                    )
                }
            },
            enabled = editTitle.value.isNotBlank() && !model.busy && !hasRemoteUpdate,
        ) { Text(if (model.busy) "保存中…" else "保存") }
}
