/*
 * Shows a dialog listing the user's archived spaces and lets the user export one of them. The
 * dialog keeps three pieces of state: the archive list, a loading flag and an error message. The
 * private refresh function fills that state through model.load on "/archives", and the dialog
 * draws from it. A load starts when the dialog first appears and again when model.userId changes;
 * the user can also start one by pressing the retry or refresh button. Pressing an export button
 * passes that archive's space id to onExport and does nothing else.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

@Composable
fun ArchiveSpacesDialog(
    model: AppModel,
    onExport: (String) -> Unit,
    close: () -> Unit,
) {
    // The list is keyed to model.userId, so switching users starts from an empty list instead of
    // showing the previous user's archives. The loading and error states are not keyed and carry
    // over.
    val archives = remember(model.userId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // Runs once on entry and again whenever userId changes, so the first fetch needs no user
    // action.
    LaunchedEffect(model.userId) { refresh(model, loading, error, archives) }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close, content = ComposableSingletonsArchiveSpacesDialogKt.closeText) },
        dismissButton = {
            TextButton({ refresh(model, loading, error, archives) }, enabled = !loading.value && !model.busy) {
                // The label is "retry" after a failure and "refresh" otherwise.
                Text(if (error.value.isNotBlank()) "重试" else "刷新")
            }
        },
        title = ComposableSingletonsArchiveSpacesDialogKt.archivedSpacesTitle,
        text = {
            Column(
                modifier = Modifier.heightIn(max = 510.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "重新配对前的空间保存在这里，仅你自己可以导出。历史空间不能编辑，内容不会合并进现在的共同空间。",
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (loading.value) Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("正在读取…", style = MaterialTheme.typography.bodyMedium)
                }
                // The empty-state hint appears only when nothing is loading, there is no error and
                // the list is empty. After a failed load, the error text is shown instead of the
                // hint.
                if (!loading.value && error.value.isBlank() && archives.value.isEmpty()) {
                    Text("还没有历史空间", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "重新配对后，之前的空间会出现在这里。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                for (archive in archives.value) {
                    val spaceId = text(archive, "space_id")
                    val name = text(archive, "name").ifBlank { "过去的空间" }
                    // A missing or unparseable archived_at makes parse throw, which yields null,
                    // so the date line below is skipped. The pattern gives a 24-hour time, and the
                    // month and day have no leading zero.
                    val archivedAt = runCatching {
                        Instant.parse(text(archive, "archived_at"))
                            .atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.SIMPLIFIED_CHINESE))
                    }.getOrNull()
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                name,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            if (archivedAt != null) {
                                Text(
                                    "归档于 $archivedAt",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Export stays disabled unless space_id parses as a Long. A blank or
                            // non-numeric id, such as "abc", turns the button off. Export is also
                            // disabled while the model is busy.
                            OutlinedButton({ onExport(spaceId) }, enabled = !model.busy && spaceId.toLongOrNull() != null) {
                                Text("导出这个历史空间")
                            }
                        }
                    }
                }
                if (error.value.isNotBlank()) {
                    Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // While the model is busy, a note asks the user to wait for the export to finish.
                if (model.busy) MessageText("正在导出，请等待完成提示。")
                MessageText("备份包含私密照片和记录，请保存到你信任的位置。")
            }
        },
    )
}

/** Reloads the archived spaces, tracking progress and the last error in the given states. */
private fun refresh(
    model: AppModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    archives: MutableState<List<JSONObject>>,
) {
    // Loading is set and the previous error cleared before the request. This shows the spinner and
    // switches the button label back from retry during the new attempt.
    loading.value = true
    error.value = ""
    model.load(
        "/archives",
        onFailure = { problem -> loading.value = false; error.value = problem },
    ) { result ->
        archives.value = items(result, "items")
        loading.value = false
    }
}
