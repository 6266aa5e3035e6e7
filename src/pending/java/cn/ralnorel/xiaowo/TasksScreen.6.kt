package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

// Shows a memory in a dialog. A memory created by another user is marked as read,
// at most once per memory revision.
@Composable
fun MemoryDetail(model: AppModel, memory: JSONObject, close: () -> Unit, edit: (() -> Unit)? = null, delete: (() -> Unit)? = null, again: (() -> Unit)? = null) {
    val editing = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val id = memory.identity()
    // Resets to hidden whenever a different memory is shown.
    val showPublish = remember(id) { mutableStateOf(false) }
    val revision = memory.optInt("revision")
    // Keyed on the revision as well as the identity, so each new revision gets one fresh read
    // attempt.
    var attemptedRead by remember(memory.identity(), revision) { mutableStateOf(false) }
    val sameId = memory.sameId("created_by", model.userId)
    val personalCopy = model.state.optBoolean("personal_copy", false)
    val legacy = memory.optBoolean("legacy")
    val busy = model.busy
    // Keyed on busy so the check runs again once the model goes idle. The flag is set before
    // mutate, so a later run for this revision never sends a second read request. Personal copies,
    // legacy memories and the user's own memories are never marked.
    LaunchedEffect(id, revision, busy) { if (!personalCopy && !sameId && !legacy && model.userId !in memory.ids("read_by") && !model.busy && !attemptedRead) { attemptedRead = true; model.mutate("/memories/${memory.identity()}/read") } }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            MemoryDetailContent(memory, model, personalCopy, sameId, legacy, again, showPublish, close, edit, delete, editing, selected)
        }
    }
    // Drawn outside the dialog. Photos opened from here cannot be deleted.
    selected.value?.let { attachment -> PhotoDetail(model, attachment, { selected.value = null }, canDelete = false) }
    if (showPublish.value) WebsitePublishDialog(model, memory, { showPublish.value = false })
}
