/*
 * Creates or edits an anniversary in an AlertDialog, with a nested Material date picker. The local
 * fields are seeded from day and reset when its identity changes. current is the same record as
 * held in model.state, and a revision that differs from it sets newer, which disables saving until
 * the user takes the server's revision. Saving POSTs a new day or PATCHes an existing one with the
 * revision, and closes on success; the controls are locked while model.busy.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * Adds a day when [day] is empty, else edits it: its title, date (from a date picker), whether it
 * comes back every year and whether it is pinned. While the server holds a newer revision of the
 * day, saving waits until the user chooses to keep the input and go on from that revision.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnniversaryEditor(model: AppModel, day: JSONObject, close: () -> Unit) {
    // A blank id means a new day; the id keys the remembered fields, so another day starts from
    // its own values.
    val id = day.identity()
    var title by remember(id) { mutableStateOf(day.text("title")) }
    var date by remember(id) { mutableStateOf(day.text("date")) }
    var annual by remember(id) { mutableStateOf(day.optBoolean("annual", true)) }
    var pinned by remember(id) { mutableStateOf(day.optBoolean("pinned")) }
    // Kept locally so "keep input" can move it forward to the server's revision.
    var revision by remember(id) { mutableIntStateOf(day.optInt("revision")) }
    var picking by remember { mutableStateOf(false) }
    // A blank id never matches, so a new day never counts as newer.
    val current = model.state.items("anniversaries").firstOrNull { id.isNotBlank() && it.identity() == id }
    // For example, a day opened at revision 3 that the server now has at 4 sets newer; adopting 4
    // clears it, and the PATCH then sends 4.
    val newer = current != null && current.optInt("revision") != revision
    AlertDialog(
        onDismissRequest = { if (!model.busy) close() },
        title = { Text(if (id.isBlank()) "添加纪念日" else "编辑纪念日") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Field(title, { title = it }, "名称", enabled = !model.busy)
                OutlinedButton({ picking = true }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text(date.ifBlank { "选择日期" }) }
                ChoiceRow("每年都记得", annual) { annual = it }
                ChoiceRow("置顶", pinned) { pinned = it }
                if (newer) {
                    MessageText("这个日子刚有更新：${current.text("title")} · ${current.text("date")}")
                    TextButton({ revision = current.optInt("revision") }, content = ComposableSingletonsAnniversaryEditorKt.keepInputText)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val values = json("title" to title.trim(), "date" to date, "annual" to annual, "pinned" to pinned)
                    if (id.isBlank()) model.mutate("/anniversaries", "POST", values) { close() }
                    else model.mutate("/anniversaries/$id", "PATCH", values.put("revision", revision)) { close() }
                },
                enabled = title.isNotBlank() && validDate(date) && !newer && !model.busy,
            ) { Text(if (model.busy) "保存中…" else "保存") }
        },
        dismissButton = { TextButton(close, enabled = !model.busy, content = ComposableSingletonsAnniversaryEditorKt.cancelText) },
    )
    // The picker state is remembered only while picking is on, so each opening starts from the
    // current date.
    if (picking) {
        // The picker works in UTC milliseconds at midnight; it opens on the day set, or on today.
        val picker = rememberDatePickerState((if (validDate(date)) LocalDate.parse(date) else today()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton({ picker.selectedDateMillis?.let { date = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }; picking = false },
                    content = ComposableSingletonsAnniversaryEditorKt.pickerConfirmText)
            },
            dismissButton = { TextButton({ picking = false }, content = ComposableSingletonsAnniversaryEditorKt.pickerCancelText) },
        ) { DatePicker(picker, title = ComposableSingletonsAnniversaryEditorKt.pickerTitle) }
    }
}
