/*
 * Builds the tasks screen header and the helpers for a memory's edit and delete flow. The header
 * has two filter chips that switch between the wish list and the recorded list, plus buttons to
 * add a wish and to record something. The functions do not own any state: they only read and write
 * the MutableState holders the caller passes in, and the caller decides what each holder opens.
 * Deleting sends a DELETE through model.mutate using the memory's identity and revision, and its
 * callback clears the detail and dialog holders.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun LazyItemScope.TasksHeader(
    model: AppModel,
    showCreate: MutableState<Boolean>,
    showRecords: MutableState<Boolean>,
    tasks: List<JSONObject>,
    records: List<JSONObject>,
    editTask: MutableState<JSONObject?>
) {
    // Giving the chip FlowRow weight(1f) lets the chips wrap onto more lines while the add button
    // keeps its natural width at the row's end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both chips read the same Boolean, so exactly one is selected at a time. With 3 tasks
            // and 5 records, the labels read "想做 · 3" and "已记录 · 5".
            FilterChip(selected = !showRecords.value, onClick = { showRecords.value = false }, label = { Text("想做 · ${tasks.size}") })
            FilterChip(selected = showRecords.value, onClick = { showRecords.value = true }, label = { Text("已记录 · ${records.size}") })
        }
        // An empty JSONObject opens the editor for a new task. Both buttons are disabled while
        // the model is busy.
        TextButton(onClick = { editTask.value = JSONObject() }, enabled = !model.busy) {
            Icon(Icons.Default.Add, null, Modifier.size(18.dp)); ComposableSingletonsTasksScreen.addWishText(this)
        }
    }
    // Sits below the row at full width and only sets showCreate; whatever it opens is shown by the
    // caller.
    FilledTonalButton(
        onClick = { showCreate.value = true },
        Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = !model.busy,
        content = ComposableSingletonsTasksScreen.recordSomethingText
    )
}

/**
 * These accessors read and write the chip filter flag directly, with no extra logic.
 */
internal fun MutableState<Boolean>.isFilterSelected(): Boolean = value
internal fun MutableState<Boolean>.setFilterSelected(selected: Boolean) { value = selected }

// Closes the detail view and opens the memory for editing.
private fun openEditor(memory: JSONObject, selected: MutableState<JSONObject?>, editing: MutableState<JSONObject?>) {
    selected.value = null
    editing.value = memory
}

/**
 * Only marks the memory as awaiting confirmation; no request is sent until deleteMemory runs.
 */
private fun requestDelete(memory: JSONObject, pendingDelete: MutableState<JSONObject?>) {
    pendingDelete.value = memory
}

private fun MutableState<Boolean>.isErrorShown(): Boolean = value
private fun MutableState<Boolean>.setErrorShown(shown: Boolean) { value = shown }

@Composable
private fun TasksDescriptionColumn(personalCopy: Boolean, text: String, model: AppModel, error: MutableState<Boolean>) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            when {
                // The warning depends on whether only the user's own copy is affected, and text is
                // appended with no separator.
                personalCopy -> "这次经历只会从你的独立副本中移除，不能撤销，不影响对方的副本。"
                else -> "这次经历将从双方的“已记录”中移除，不能撤销。"
            } + text
        )
        // The error appears only after a delete has set the flag and the model is no longer busy,
        // so it shows model.message from the finished request.
        if (error.isErrorShown() && !model.busy) {
            Text(model.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun deleteMemory(
    model: AppModel,
    memory: JSONObject,
    error: MutableState<Boolean>,
    detail: MutableState<JSONObject?>,
    dialog: MutableState<JSONObject?>
) {
    // The flag is set before the request so that any failure message shows once busy clears.
    error.setErrorShown(true)
    model.mutate(
        "/memories/${memory.identity()}?revision=${memory.optInt("revision")}",
        "DELETE"
    ) {
        // Clearing both holders inside the callback closes the detail and the dialog only after
        // mutate runs it.
        detail.value = null
        dialog.value = null
    }
}

// The delete of the screen's confirm dialog, which stays open while it runs and closes itself and the
// detail once it succeeds.
fun AppModel.deleteRecord(memory: JSONObject, detail: MutableState<JSONObject?>, dialog: MutableState<JSONObject?>) = deleteMemory(this, memory, mutableStateOf(false), detail, dialog)
