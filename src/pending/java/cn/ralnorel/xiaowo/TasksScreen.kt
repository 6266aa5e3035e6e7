package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Task list screen with the dialogs for editing tasks and for recording, viewing and deleting memories.
@Composable
fun TasksScreen(model: AppModel) {
    val personal = model.state.optBoolean("personal_copy")
    // This flag and showCreate use rememberSaveable, so they survive recreation. The JSONObject
    // states below use plain remember and are reset, since a JSONObject can't go into saved state
    // without a Saver.
    var showRecords by rememberSaveable { mutableStateOf(false) }
    var showPending by remember { mutableStateOf(false) }
    var editTask by remember { mutableStateOf<JSONObject?>(null) }
    var showCreate by rememberSaveable { mutableStateOf(false) }
    var editRecord by remember { mutableStateOf<JSONObject?>(null) }
    var updateRecord by remember { mutableStateOf<JSONObject?>(null) }
    var viewRecord by remember { mutableStateOf<JSONObject?>(null) }
    var deleteRecord by remember { mutableStateOf<JSONObject?>(null) }
    // Tasks whose origin is direct_record are left out, so they never show as pending or active.
    val tasks = model.state.items("tasks").filter { it.text("origin") != "direct_record" }
    val pending = tasks.filter { it.text("status") == "pending_confirmation" }
    // Tasks with any other status are in neither list, so they are not shown.
    val active = tasks.filter { it.text("status") in listOf("wanted", "in_progress") }
    // Newest first, by occurrence date or else creation time
    val records = model.state.items("memories").sortedWith(
        compareByDescending<JSONObject> { it.text("occurred_on").ifBlank { it.text("created_at") } }
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        buildTaskList(pending, records, active, model)
    }
    editTask?.let { task -> TaskEditor(model, task) { editTask = null } }
    // After a new memory is saved, the record list opens with that memory selected.
    if (showCreate) RecordEditor(model, null, null, { showCreate = false }) { memory -> showCreate = false; showRecords = true; viewRecord = memory }
    editRecord?.let { draft -> RecordEditor(model, draft, null, { editRecord = null }) { saved -> editRecord = null; showRecords = true; viewRecord = saved } }
    updateRecord?.let { parent ->
        RecordEditor(model, null, parent, { updateRecord = null }) { saved ->
            updateRecord = null
            viewRecord = saved
        }
    }
    viewRecord?.let { selected ->
        // Prefer the latest loaded revision of the selected memory
        val current = records.firstOrNull { it.identity() == selected.identity() && it.optInt("revision", 0) >= selected.optInt("revision", 0) } ?: selected
        MemoryDetail(
            model,
            current,
            { viewRecord = null },
            { viewRecord = null; updateRecord = current },
            { deleteRecord = current },
            task@{
                // If the linked task is no longer loaded, the tap does nothing and the detail
                // stays open.
                val task = tasks.firstOrNull { it.identity() == current.text("task_id") } ?: return@task
                viewRecord = null
                editRecord = task
            },
        )
    }
    deleteRecord?.let { selected ->
        var closeAfterSuccess by remember(selected.identity()) { mutableStateOf(false) }
        // The message mentions the original task only while the linked task is still loaded.
        val scope = if (tasks.any { it.identity() == selected.text("task_id") }) "相册中的照片和原来的小事会保留。" else "相册中的照片会保留。"
        AlertDialog(
            onDismissRequest = { if (!model.busy) deleteRecord = null },
            confirmButton = {
                TextButton(
                    onClick = { deleteRecord = null; viewRecord = null; closeAfterSuccess = true; model.deleteRecord(selected) },
                    enabled = !model.busy,
                ) { Text(if (model.busy) "删除中…" else "删除记录") }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteRecord = null },
                    enabled = !model.busy,
                ) { Text("取消") }
            },
            title = { Text("这条记录要删除吗？") },
            text = { Text(scope) },
        )
    }
    if (showPending) PendingTasks(model, pending) { showPending = false }
}
