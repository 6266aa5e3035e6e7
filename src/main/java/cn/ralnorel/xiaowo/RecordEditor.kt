/*
 * Builds the record editor: a dialog for writing a new record, a task's record, or an edit of an
 * existing memory. RecordEditor keeps the fields as Compose state tied to a draft key. A local
 * draft is saved after a short pause, and a LaunchedEffect uploads phone photos one by one before
 * it sends a single mutate request. The exact request body is stored in the draft before sending,
 * so a save whose result is still unknown can be sent again unchanged, and the restore and leave
 * prompts change their wording for it. The private helpers below work on MutableState holders
 * passed in: RecordEditorContent lays out a full-form variant, and submitRecord runs the same
 * upload-then-save chain through recursion, deriving the path and method from the draft key.
 */
package cn.ralnorel.xiaowo

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.draw.clip
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.OutlinedButton

/*
 * Editor for writing a record: derives the draft key and request target, keeps the
 * editor state, autosaves the local draft, uploads photos and saves, and shows the
 * restore and leave prompts.
 */
@Composable
fun RecordEditor(model: AppModel, task: JSONObject? = null, memory: JSONObject? = null, close: ()->Unit, done: (JSONObject)->Unit) {
    // A memory takes priority over a task. When both are null, a remembered empty JSONObject
    // stands in, so the reads below run on an empty object.
    val source = memory ?: task ?: remember { JSONObject() }
    val context = LocalContext.current
    val editingMemory = memory != null
    val creatingDirect = memory == null && task == null
    // The record counts as direct when it is being created, or when it is an edited memory whose
    // task in the model state has origin "direct_record". Only direct records show the title field
    // and send a title in the body.
    val directRecord = creatingDirect || (editingMemory && model.state.items("tasks").any { it.identity() == source.text("task_id") && it.text("origin") == "direct_record" })
    // Worked keys: a new record gives "direct-record:new", memory 42 gives "memory:42", and task 7
    // gives "record:7". Every remember(draftKey) below resets when this key changes.
    val draftKey = if (creatingDirect) "direct-record:new" else "${if (editingMemory) "memory" else "record"}:${source.identity()}"
    // Worked targets: memory 42 gives PATCH /memories/42, a new record gives POST /memories, and
    // task 7 gives POST /tasks/7/record.
    val requestPath = if (editingMemory) "/memories/${source.identity()}" else if (creatingDirect) "/memories" else "/tasks/${source.identity()}/record"
    val requestMethod = if (editingMemory) "PATCH" else "POST"
    // Read once per key. A non-null draft opens the restore prompt and switches the bottom buttons
    // to their draft variant.
    val restoredDraft = remember(draftKey) { model.readDraft(draftKey) }
    var askRestoreDraft by remember(draftKey) { mutableStateOf(restoredDraft != null) }
    var title by remember(draftKey) { mutableStateOf(source.text("title")) }
    var note by remember(draftKey) { mutableStateOf(if (editingMemory) source.text("completion_note") else "") }
    // New records start on today's ISO date; memory edits keep their stored date.
    var occurredOn by remember(draftKey) { mutableStateOf(if (editingMemory) source.text("occurred_on") else today().toString()) }
    // selected holds ids of shared-album media. localUris holds phone content URIs that are not
    // uploaded yet, and they move into selected one at a time as they are uploaded.
    var selected by remember(draftKey) { mutableStateOf(if (editingMemory) source.ids("media_ids") else emptyList<String>()) }
    var localUris by remember(draftKey) { mutableStateOf(emptyList<String>()) }
    // Upload responses cached by id, so a new photo's thumbnail can render before the model's
    // media list contains it.
    var uploadedPhotos by remember(draftKey) { mutableStateOf(emptyMap<String, JSONObject>()) }
    // Base revision sent with the save and compared with the live record to detect a conflict.
    var savedRevision by remember(draftKey) { mutableIntStateOf(source.optInt("revision")) }
    var askDiscard by remember { mutableStateOf(false) }
    var photoPickerOpen by remember { mutableStateOf(false) }
    // Save request flag. The Save button sets it and the save effect consumes it; an upload
    // failure, or the start of the actual request, clears it again.
    var saving by remember { mutableStateOf(false) }
    var saveAttempted by remember { mutableStateOf(false) }
    var sharedPhotosUploaded by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("") }
    // The exact body last sent. It is kept in the draft so a retry resends identical content
    // instead of rebuilding it from the fields.
    var submittedBody by remember(draftKey) { mutableStateOf<JSONObject?>(null) }
    // Snapshot of the editor as stored in the local draft.
    fun draftValue() = json("title" to title, "completion_note" to note, "occurred_on" to occurredOn, "media_ids" to JSONArray(selected), "local_uris" to JSONArray(localUris), "revision" to savedRevision, "shared_photos" to sharedPhotosUploaded, "submitted_body" to submittedBody)
    val media = model.state.items("media")
    // The live copy of the record, found in the model's memories or tasks by identity. A new
    // direct record has none, so it can never conflict.
    val currentRecord = if (creatingDirect) null else (if (editingMemory) model.state.items("memories") else model.state.items("tasks")).firstOrNull { it.identity() == source.identity() }
    // Example: the editor was opened at revision 3 and the state now shows 4, so this is true,
    // saving is disabled and the banner appears. A record missing from the state gives no
    // conflict.
    val recordConflict = currentRecord != null && currentRecord.optInt("revision") != savedRevision
    val isBusy = model.busy || saving
    // True only when a body was sent and the model still reports a pending mutation with the same
    // path, method and body.
    val pendingSaveKnown = submittedBody != null && model.hasPendingMutation(requestPath, requestMethod, submittedBody!!)
    // The same check run against the body stored in the restored draft. It only changes the
    // restore prompt's wording and the action of its dismiss button.
    val draftSaveKnown = restoredDraft?.optJSONObject("submitted_body")?.let { model.hasPendingMutation(requestPath, requestMethod, it) } == true
    val requestPending = isBusy || pendingSaveKnown
    // Compared against the same defaults used to seed the fields, so an untouched editor is clean.
    // Any photo still on the phone always counts as a change.
    val dirty = title != source.text("title") ||
        note != (if (editingMemory) source.text("completion_note") else "") ||
        occurredOn != (if (editingMemory) source.text("occurred_on") else today().toString()) ||
        selected != (if (editingMemory) source.ids("media_ids") else emptyList<String>()) ||
        localUris.isNotEmpty()
    // A new direct record needs its title; other records need a title or a note.
    val hasContent = title.isNotBlank() || !creatingDirect && note.isNotBlank()

    // Closes right away when nothing would be lost, otherwise asks first.
    fun leave() {
        // Ignored while a request is running. The dialog's back-press dismissal is also turned off
        // then.
        if (isBusy) return
        // A clean exit also clears any stored draft under this key.
        if (dirty || pendingSaveKnown) askDiscard = true else { model.clearDraft(draftKey); close() }
    }
    // The system document picker returns the chosen URIs. A cancelled pick gives an empty list and
    // changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val remaining = (9 - selected.size - localUris.size).coerceAtLeast(0)
        // URIs already listed are dropped before the cut. Picking 5 new ones with 2 slots free
        // keeps the first 2, and the message below is shown.
        val accepted = uris.map { it.toString() }.filter { it !in localUris }.take(remaining)
        // A persistable read grant keeps each URI readable in later sessions, such as from a
        // restored draft. runCatching ignores a URI that refuses the grant.
        accepted.forEach { raw -> runCatching { model.context.contentResolver.takePersistableUriPermission(Uri.parse(raw), Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        localUris = localUris + accepted
        if (uris.size > remaining) statusMessage = "每次记录最多选 9 张照片，已保留能放下的照片。"
    }
    // Each key change cancels the pending run, so the draft is written only after 450 ms without
    // further edits. Nothing is written while the restore prompt is open, so an unanswered draft
    // is not overwritten, and nothing is written while the form is clean.
    LaunchedEffect(title, note, occurredOn, selected, localUris, savedRevision, submittedBody, askRestoreDraft) {
        if (askRestoreDraft || !dirty) return@LaunchedEffect
        delay(450)
        model.writeDraft(draftKey, draftValue())
    }
    // The save loop. Because localUris and selected are keys, each successful upload restarts the
    // effect, which then uploads the next photo. It waits while the model is busy.
    LaunchedEffect(saving, model.busy, localUris, selected) {
        if (!saving || model.busy) return@LaunchedEffect
        if (localUris.isNotEmpty()) {
            // Only the first pending URI is uploaded per pass, and the message counts what is
            // left.
            val next = localUris.first(); statusMessage = "正在上传照片，还剩 ${localUris.size} 张…"
            // On failure, saving is turned off and the loop stops. Photos already moved into
            // selected stay there, and the remaining URIs stay queued for the next try.
            model.uploadForRecord(Uri.parse(next)) { uploaded, message ->
                if (uploaded == null || uploaded.identity().isBlank()) { saving = false; statusMessage = message ?: "照片上传失败，已保留输入，请重试。" }
                else {
                    // The new id is cached for its thumbnail and appended to selected without
                    // duplicates. Its URI then leaves the queue.
                    val identity = uploaded.identity(); uploadedPhotos = uploadedPhotos + (identity to uploaded)
                    selected = (selected + identity).distinct(); localUris = localUris.filter { it != next }
                    sharedPhotosUploaded = true
                    // The draft is written at once, so a restored draft lists the uploaded id
                    // instead of the phone URI.
                    model.writeDraft(draftKey, draftValue())
                    model.acknowledgeRecordUpload(Uri.parse(next))
                }
            }
        } else {
            // Clearing saving first makes this branch run once per Save press. saveAttempted
            // switches the draft button's label to the retry wording.
            saving = false; statusMessage = "正在保存记录…"; saveAttempted = true
            // When a save is still pending, a copy of the earlier body is resent. Otherwise a new
            // body is built in which only numeric media ids survive: ["12", "x"] becomes [12].
            val payload = if (pendingSaveKnown) JSONObject(submittedBody!!.toString()) else json("completion_note" to note.trim(), "media_ids" to JSONArray(selected.mapNotNull { it.toLongOrNull() })).also { body ->
                if (!creatingDirect) body.put("revision", savedRevision)
                if (directRecord) body.put("title", title.trim())
                if (occurredOn.isNotBlank()) body.put("occurred_on", occurredOn)
            }
            // The body and the draft are stored before the request goes out, so reopening the
            // editor can recognise the still-pending save.
            submittedBody = payload
            model.writeDraft(draftKey, draftValue())
            // On success the draft is cleared. Memory edits hand back the response itself; other
            // saves hand back its "memory" object.
            model.mutate(requestPath, requestMethod, payload) { response -> model.clearDraft(draftKey); done(if (editingMemory) response else response.obj("memory")) }
        }
    }
    // Dismissal goes through leave(). Back is disabled while busy, and tapping outside never
    // dismisses.
    Dialog({ leave() }, DialogProperties(dismissOnBackPress = !isBusy, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header variants: direct records get an editable title and a date button, memory
            // edits get only a date button, and task records show the task title as fixed text.
            if (directRecord) {
                OutlinedTextField(title, { title = it }, label = { Text(if (creatingDirect) "记录标题 *" else "记录标题") }, singleLine = true, enabled = !isBusy, modifier = Modifier.fillMaxWidth())
                Button({ datePickerDialog(context, occurredOn) { occurredOn = it }.show() }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) { Text(if (occurredOn.isBlank()) "记录日期 *" else occurredOn) }
            } else if (editingMemory) {
                Button({ datePickerDialog(context, occurredOn) { occurredOn = it }.show() }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) { Text(occurredOn) }
            } else Text(source.text("title").ifBlank { "这段记录" }, fontWeight = FontWeight.Bold)
            OutlinedTextField(note, { note = it }, label = { Text(if (directRecord) "记录正文" else "这次怎么做的？") }, enabled = !isBusy, modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp))
            // Thumbnails list shared ids first, then phone URIs tagged "local:" to tell them
            // apart. A shared image is looked up in uploadedPhotos, then in the model's media, and
            // otherwise falls back to a bare id object.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Enabled while shared and phone photos together are fewer than nine.
                Button({ picker.launch(arrayOf("image/*")) }, enabled = !isBusy && selected.size + localUris.size < 9, modifier = Modifier.size(56.dp)) { Text("＋") }
                // Only phone photos are checked here, because the album picker receives 9 minus
                // their count as its limit.
                Button({ photoPickerOpen = true }, enabled = !isBusy && localUris.size < 9, modifier = Modifier.size(56.dp)) { Text("相册") }
                (selected + localUris.map { "local:$it" }).forEach { value ->
                    Box(Modifier.size(56.dp)) { if (value.startsWith("local:")) LocalPhoto(model, value.removePrefix("local:"), Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium)) else PrivatePhoto(model, (uploadedPhotos[value] ?: media.firstOrNull { it.identity() == value } ?: json("id" to value)), true, Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium)) }
                } }
            // The conflict banner offers only a close-and-reopen action; Save stays disabled while
            // it shows.
            if (recordConflict) { Surface(color=MaterialTheme.colorScheme.errorContainer, shape=MaterialTheme.shapes.medium, modifier=Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) { Text("这段记录已被更新，建议先重新打开再编辑。", fontWeight=FontWeight.SemiBold, color=MaterialTheme.colorScheme.onErrorContainer); Button(close, enabled=!isBusy) { Text("重新打开") } } } }
            // Shown in the error colour only when no request is pending, and in the primary colour
            // while busy.
            if (statusMessage.isNotBlank()) InlineMessage(statusMessage, isError=!requestPending, busy=isBusy)
            if (isBusy && statusMessage.isBlank()) Text(if (model.busy) "正在处理…" else "正在保存…")
            // With no draft, a clean form, a status message and no work running, only a close
            // button is shown. Otherwise the cancel and save pair appears, in its draft wording
            // when a draft was restored.
            if (restoredDraft == null && !dirty && statusMessage.isNotBlank() && !isBusy) Button(close, modifier=Modifier.fillMaxWidth()) { Text("好了") }
            else if (restoredDraft == null) Row(horizontalArrangement=Arrangement.spacedBy(8.dp), modifier=Modifier.fillMaxWidth()) { TextButton({ leave() }, enabled=!isBusy, modifier=Modifier.weight(1f)) { Text("算了", maxLines=1, softWrap=false) }; Button({ if (!recordConflict) saving=true }, enabled=!isBusy && !recordConflict && hasContent, modifier=Modifier.weight(1f)) { Text("保存", maxLines=1, softWrap=false) } }
            else Row(horizontalArrangement=Arrangement.spacedBy(8.dp), modifier=Modifier.fillMaxWidth()) { TextButton({ leave() }, enabled=!isBusy, modifier=Modifier.weight(1f)) { Text("我先看看", maxLines=1, softWrap=false) }; Button({ if (!recordConflict) saving=true }, enabled=!isBusy && !recordConflict && hasContent, modifier=Modifier.weight(1f)) { Text(if(saveAttempted) "再试一次" else "保存", maxLines=1, softWrap=false) } }
        } }
    }
    // The confirm button copies every draft field back. The title uses the source title as
    // fallback, and the revision falls back to the source revision. If the draft's save is still
    // pending, dismissing closes and keeps the draft; otherwise it deletes the draft and continues
    // with the source values. The empty dismiss handler means only the buttons close this prompt.
    if (askRestoreDraft) AlertDialog({}, confirmButton={TextButton({ restoredDraft?.let { draft -> val oldTitle=source.text("title"); title=draft.text("title", oldTitle); note=draft.text("completion_note"); occurredOn=draft.text("occurred_on"); selected=draft.ids("media_ids"); localUris=draft.ids("local_uris"); savedRevision=draft.optInt("revision", source.optInt("revision")); sharedPhotosUploaded=draft.optBoolean("shared_photos"); submittedBody=draft.optJSONObject("submitted_body") }; askRestoreDraft=false }){Text(if(draftSaveKnown) "查看并确认" else "继续编辑")}}, dismissButton={TextButton({ if (draftSaveKnown) close() else { model.clearDraft(draftKey); askRestoreDraft=false } }){Text(if(draftSaveKnown) "稍后确认" else "放弃草稿")}}, title={Text(if(draftSaveKnown) "上次保存还待确认" else "上次写到这里")}, text={Text(if(draftSaveKnown) "已保留原来的提交内容，请继续核对保存结果。" else "有一份还没保存的本机草稿，要接着写吗？")})
    // Confirming always writes the draft and closes. Dismissing returns to editing when a save is
    // pending; otherwise it deletes the draft and closes. The message also warns when photos were
    // already uploaded.
    if (askDiscard) AlertDialog({askDiscard=false}, {TextButton({ model.writeDraft(draftKey, draftValue()); close() }){Text(if(pendingSaveKnown) "稍后确认" else "保存草稿")}}, dismissButton={TextButton({ if (pendingSaveKnown) askDiscard=false else { model.clearDraft(draftKey); askDiscard=false; close() } }){Text(if(pendingSaveKnown) "继续编辑" else "放弃草稿")}}, title={Text(if(pendingSaveKnown) "稍后再确认？" else "这篇先留着？")}, text={Text(if(pendingSaveKnown) "保存结果还未确认，原提交会保留。下次打开后可以继续核对，暂时不要重复记录这次经历。" else if(sharedPhotosUploaded) "正文可以先留在本机。已上传的照片仍会保留在共同相册。" else "草稿只留在这台手机，保存记录后才会让对方看到正文。")})
    // The album picker edits selected directly, with room left for the phone photos.
    if (photoPickerOpen) RecordPhotoPicker(model, selected, 9-localUris.size, { selected=it }) { photoPickerOpen=false }
}

// Top-level helpers of the record editor. They read and write individual Compose
// state values, assemble the draft JSON from them, and decide whether leaving the
// editor clears the draft or asks for confirmation first.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readCompletionNote(state: MutableState<String>): String = state.value

private fun readOccurredOn(state: MutableState<String>): String = state.value

private fun readMediaIds(state: MutableState<List<String>>): List<String> = state.value

private fun readLocalUris(state: MutableState<List<String>>): List<String> = state.value

private fun readSharedPhotosMap(state: MutableState<Map<String, JSONObject>>): Map<String, JSONObject> = state.value

private fun readRevision(state: MutableIntState): Int = state.intValue

private fun readConfirmFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDiscardFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeDiscardFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLeaveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeLeaveFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSaveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSaveFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSharedPhotos(state: MutableState<Boolean>): Boolean = state.value

private fun writeSharedPhotos(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraftText(state: MutableState<String>): String = state.value

private fun readSubmittedBody(state: MutableState<JSONObject>): JSONObject = state.value

/**
 * Uses the same keys as RecordEditor's inner draftValue, so the restore prompt reads drafts from
 * either source the same way.
 */
private fun draftValue(
    title: MutableState<String>,
    completionNote: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    localUris: MutableState<List<String>>,
    revision: MutableIntState,
    sharedPhotos: MutableState<Boolean>,
    submittedBody: MutableState<JSONObject>
): JSONObject = json(
    "title" to title.value,
    "completion_note" to completionNote.value,
    "occurred_on" to occurredOn.value,
    "media_ids" to JSONArray(mediaIds.value),
    "local_uris" to JSONArray(localUris.value),
    "revision" to revision.intValue,
    "shared_photos" to sharedPhotos.value,
    "submitted_body" to submittedBody.value
)

/**
 * The same decision as RecordEditor's leave: it does nothing while busy, closes and clears when
 * the form is clean and no retry is pending, and otherwise raises the confirm flag.
 */
private fun leave(
    busy: Boolean,
    dirty: Boolean,
    retryPending: Boolean,
    model: AppModel,
    draftKey: String,
    onLeave: () -> Unit,
    confirm: MutableState<Boolean>
) {
    if (busy) return
    if (!dirty && !retryPending) {
        model.clearDraft(draftKey)
        onLeave()
    } else {
        confirm.value = true
    }
}

// Opens a date picker starting at the stored date, or at today when it can't be parsed.
private fun pickDate(scope: ColumnScope, context: Context, date: MutableState<String>) {
    val current = try { LocalDate.parse(date.value) } catch (e: Throwable) { today() }
    DatePickerDialog(context, { _, year, month, day ->
        // The picker's month is zero-based.
        date.value = LocalDate.of(year, month + 1, day).toString()
    }, current.year, current.monthValue - 1, current.dayOfMonth).show()
}

/**
 * The flag picks which list loses the photo, and minus drops only its first occurrence. Assigning a
 * new list rather than mutating it is what lets Compose see the change.
 */
private fun removePhoto(isLocal: Boolean, path: String, localPhotos: MutableState<List<String>>, sharedPhotos: MutableState<List<String>>) {
    if (isLocal) {
        localPhotos.value = localPhotos.value - path
    } else {
        sharedPhotos.value = sharedPhotos.value - path
    }
}

/**
 * Keep-writing only hides the confirm row. In the error case the discard button is left out, so a
 * pending result cannot be thrown away from here.
 */
@Composable
private fun draftButtons(
    error: Boolean, model: AppModel, draftKey: String, onDiscarded: () -> Unit,
    confirmVisible: MutableState<Boolean>
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton(onClick = { confirmVisible.value = false }) { Text(if (error) "继续确认" else "继续写") }
        if (!error) {
            // Discarding clears the stored draft under this key before the callback runs.
            TextButton(onClick = {
                model.clearDraft(draftKey)
                onDiscarded()
            }) { Text("确认放弃草稿", color = Color(0xFFC62828)) }
        }
    }
}

// Lets the user pick up to `limit` photos from the shared album, newest first, three per row.
@Composable
private fun RecordPhotoPicker(
    model: AppModel,
    selected: List<String>,
    limit: Int,
    change: (List<String>) -> Unit,
    close: () -> Unit
) {
    // Items with a non-blank deleted_at are hidden, and the rest are sorted by created_at text,
    // newest first. The title shows the count against the limit.
    val visible = items(model.state, "media").filter { text(it, "deleted_at").isBlank() }.sortedByDescending { text(it, "created_at") }; AlertDialog(close, confirmButton = { TextButton(close, content = RecordEditorSingletons.doneButton) }, title = { Text("从共同相册选 · ${selected.size}/$limit") }, text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (visible.isEmpty()) MessageText("相册还没有照片，可以返回后从手机选择。")
                    // Photos go in rows of three, and a short last row is padded with square
                    // spacers so the tiles keep the same width.
                    visible.chunked(3).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { row.forEach { item ->
                        val id = identity(item); val on = selected.contains(id); Box(Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.small).clickable(enabled = on || selected.size < limit) { change(if (on) selected - id else selected + id) }) {
                            PrivatePhoto(model, item, true, Modifier.fillMaxSize())
                            Surface(Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp), shape = MaterialTheme.shapes.extraLarge, color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface.copy(.85f)) { Box(contentAlignment = Alignment.Center) { Text(if (on) "✓" else "", color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface) } }
                        } }; repeat(3 - row.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
                    } }
                }
            })
}

/**
 * A full-form variant driven entirely by the states passed in: cancel goes through leave, and save
 * goes through submitRecord with the draft key as id.
 */
@Composable
private fun RecordEditorContent(
    saving: Boolean,
    formDirty: Boolean,
    saveNeedsRetry: Boolean,
    model: AppModel,
    id: String,
    onClose: () -> Unit,
    editing: Boolean,
    hasUpdate: Boolean,
    showTitleField: Boolean,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    dateState: MutableState<String>,
    sharedPhotosState: MutableState<List<String>>,
    localPhotosState: MutableState<List<String>>,
    revisionState: MutableIntState,
    retryDraftState: MutableState<String?>,
    confirmDiscardState: MutableState<Boolean>,
    preparingState: MutableState<Boolean>,
    sharedUploadedState: MutableState<Boolean>,
    saveErrorState: MutableState<String>,
    saveFailedState: MutableState<Boolean>,
    lastSavedState: MutableState<Boolean>,
    inputLocked: Boolean,
    record: JSONObject,
    context: Context,
    latest: JSONObject?,
    albumPhotos: List<JSONObject>,
    uploadedPhotosState: MutableState<Map<String, JSONObject>>,
    photoLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showAlbumPickerState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .padding(18.dp)
            .heightIn(max = 740.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 顶部：取消 · 标题 · 保存
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { leave(saving, formDirty, saveNeedsRetry, model, id, onClose, confirmDiscardState) },
                enabled = !saving
            ) { cancelLabel() }
            Text(
                if (editing) "编辑这次记录" else "记一件事",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // 重试确认总是可点；否则要求没有新更新、标题（需要时）不为空，且日期有效或编辑时留空。
            val canSave = !saving && !preparingState.value && (saveNeedsRetry || !hasUpdate &&
                (!showTitleField || titleState.value.isNotBlank()) &&
                (validDate(dateState.value) || editing && dateState.value.isBlank()))
            // Examples of canSave: a pending retry can always be saved when not busy. A newer
            // update blocks saving until it is acknowledged, and an edited memory may be saved
            // with a blank date.
            TextButton(
                onClick = {
                    submitRecord(
                        model, id, titleState, bodyState, dateState, sharedPhotosState, localPhotosState,
                        revisionState, sharedUploadedState, retryDraftState, saveErrorState, saveFailedState,
                        lastSavedState
                    )
                },
                enabled = canSave
            ) {
                Text(if (saving) "保存中…" else if (saveNeedsRetry) "重试确认" else "保存")
            }
        }

        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 标题：可编辑时显示输入框，否则只展示原标题。
            if (showTitleField) {
                // Titles are cut to 120 characters as they are typed.
                Field(
                    value = titleState.value,
                    change = { titleState.value = it.take(120) },
                    label = "给这一天起个标题",
                    enabled = !inputLocked
                )
            } else {
                Text(
                    record.text("title"),
                    style = MaterialTheme.typography.headlineSmall
                )
            }

            // 日期：点开后挑选经历日期。
            TextButton(onClick = { pickDate(this, context, dateState) }, enabled = !inputLocked) {
                Text(
                    if (dateState.value.isBlank()) "补上这一天  ›" else "经历日期 · " + dateState.value + "  ›"
                )
            }

            // The body is cut to 2000 characters.
            Field(
                bodyState.value,
                { bodyState.value = it.take(2000) },
                "那天发生了什么",
                Modifier.heightIn(min = 150.dp),
                false,
                !inputLocked
            )

            Text("照片", style = MaterialTheme.typography.titleSmall)
            // Both lists count toward the nine-photo limit checked by the add buttons.
            val photoCount = sharedPhotosState.value.size + localPhotosState.value.size
            if (photoCount == 0) {
                MessageText("可以配几张照片，也可以只留一句话。")
            }
            // 照片三张一行：先列共同相册里的，再列手机照片；右上角可移除。
            (sharedPhotosState.value.map { false to it } + localPhotosState.value.map { true to it })
                .chunked(3)
                .forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The flag travels with each path, so the remove button knows which list
                        // to edit.
                        row.forEach { (isLocal, path) ->
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.medium)
                            ) {
                                if (isLocal) {
                                    LocalPhoto(model, path, Modifier.fillMaxSize())
                                } else {
                                    // The uploadedPhotosState map is checked before
                                    // albumPhotos; if neither has the path, a placeholder is
                                    // shown, but the path stays listed and can still be removed.
                                    val meta = uploadedPhotosState.value[path]
                                        ?: albumPhotos.firstOrNull { it.identity() == path }
                                    if (meta == null) {
                                        Box(
                                            Modifier
                                                .fillMaxSize()
                                                .background(MaterialTheme.colorScheme.surfaceContainer),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("照片已移除", style = MaterialTheme.typography.bodySmall)
                                        }
                                    } else {
                                        PrivatePhoto(model, meta, true, Modifier.fillMaxSize())
                                    }
                                }
                                // Removal is disabled while input is locked.
                                FilledTonalIconButton(
                                    onClick = { removePhoto(isLocal, path, localPhotosState, sharedPhotosState) },
                                    modifier = Modifier.align(Alignment.TopEnd).size(34.dp).padding(2.dp),
                                    enabled = !inputLocked
                                ) { RecordEditorSingletons.crossIcon() }
                            }
                        }
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
                    }
                }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { photoLauncher.launch(arrayOf("image/*")) },
                    enabled = !inputLocked && photoCount < 9
                ) { RecordEditorSingletons.pickFromPhoneButton(this) }
                TextButton(
                    onClick = { showAlbumPickerState.value = true },
                    enabled = !inputLocked && photoCount < 9
                ) { RecordEditorSingletons.pickFromSharedAlbumButton(this) }
            }
            if (localPhotosState.value.isNotEmpty()) MessageText("手机照片会在保存时上传到共同相册。")
            if (sharedUploadedState.value) MessageText("已有照片上传到共同相册。即使暂存或放弃正文，已上传的照片仍会保留。")
            if (saveNeedsRetry) MessageText("上次保存的结果还未确认。先重试确认这一次，原来的正文、日期和照片都已保留。")
            // Shown when the live record changed and no retry is pending. Memory edits show the
            // latest note, and other records ask the user to check the task first.
            if (hasUpdate && !saveNeedsRetry) {
                val detail = if (editing) {
                    "最新正文：" + latest!!.text("completion_note")
                } else {
                    "请先核对小事状态。"
                }
                MessageText("这条内容刚有更新，你的输入已保留。" + detail)
                // Adopts the latest revision as the base, so the next save sends that revision.
                TextButton(
                    onClick = { revisionState.intValue = latest!!.optInt("revision") },
                    enabled = !saving
                ) { RecordEditorSingletons.verifiedKeepInputButton(this) }
            }
            // The error text shows while saving, or before a failure has been recorded.
            if (saveErrorState.value.isNotBlank() && (saving || !saveFailedState.value)) {
                MessageText(saveErrorState.value)
            }
            // After a failure, the model's own message is preferred and the generic text is the
            // fallback.
            if (saveFailedState.value && !saving) {
                val message = model.message
                Text(
                    (if (message.isBlank()) "记录尚未保存，请重试。" else message) + "\n你的输入已保留。",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// A date picker seeded with the given ISO date, or today when it can't be parsed, that hands back
// the picked day as ISO text.
fun datePickerDialog(context: Context, current: String, picked: (String) -> Unit): DatePickerDialog {
    val start = try { LocalDate.parse(current) } catch (e: Throwable) { today() }
    // The picker's month is zero-based.
    return DatePickerDialog(context, { _, year, month, day -> picked(LocalDate.of(year, month + 1, day).toString()) }, start.year, start.monthValue - 1, start.dayOfMonth)
}

// A status line under the editor: in the primary colour while busy, else in the error colour for an error.
@Composable
fun InlineMessage(text: String, isError: Boolean = false, busy: Boolean = false) {
    // Busy takes priority over error for the colour; otherwise the neutral variant colour is used.
    Text(text, color = if (busy) MaterialTheme.colorScheme.primary else if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * The save of RecordEditorContent, as RecordEditor's save loop sends it: phone photos are uploaded
 * one at a time, then the record goes out. [id] is the draft key ("direct-record:new",
 * "record:{task}" or "memory:{memory}"); a body still unconfirmed (retryDraft) is sent again as it
 * was. The failed flag is raised before the request and cleared when it succeeds.
 */
private fun submitRecord(
    model: AppModel, id: String, title: MutableState<String>, body: MutableState<String>, date: MutableState<String>,
    shared: MutableState<List<String>>, local: MutableState<List<String>>, revision: MutableIntState,
    sharedUploaded: MutableState<Boolean>, retryDraft: MutableState<String?>, saveError: MutableState<String>,
    saveFailed: MutableState<Boolean>, lastSaved: MutableState<Boolean>,
) {
    // Phone photos are uploaded first, oldest in the list first.
    val next = local.value.firstOrNull()
    // The return stops the save here. Each successful upload calls this function again, so the
    // request goes out only once the phone list is empty, and a failed upload ends the chain.
    if (next != null) return model.uploadForRecord(Uri.parse(next)) { photo, message ->
        if (photo == null || photo.identity().isBlank()) { saveError.value = message ?: "照片上传失败，已保留输入，请重试。"; saveFailed.value = true }
        else {
            // The new id joins the shared list without duplicates, and its URI leaves the phone
            // list.
            shared.value = (shared.value + photo.identity()).distinct(); local.value = local.value - next; sharedUploaded.value = true
            model.acknowledgeRecordUpload(Uri.parse(next))
            submitRecord(model, id, title, body, date, shared, local, revision, sharedUploaded, retryDraft, saveError, saveFailed, lastSaved)
        }
    }
    // The draft key is split at its first colon: "record:7" gives mode "record" and key "7", which
    // the lines below turn into POST /tasks/7/record.
    val mode = id.substringBefore(":"); val key = id.substringAfter(":")
    // A stored retry body is parsed back and sent as it was. Otherwise a new body is built in
    // which only numeric ids survive.
    val payload = retryDraft.value?.let(::JSONObject) ?: json("completion_note" to body.value.trim(), "media_ids" to JSONArray(shared.value.mapNotNull { it.toLongOrNull() })).also {
        if (mode != "direct-record") it.put("revision", revision.intValue)
        // Unlike RecordEditor, a title goes in whenever it is non-blank, whatever the mode.
        if (title.value.isNotBlank()) it.put("title", title.value.trim())
        if (date.value.isNotBlank()) it.put("occurred_on", date.value)
    }
    // The body is stored and the previous error cleared before sending. lastSaved stays false
    // until success.
    retryDraft.value = payload.toString(); saveError.value = ""; saveFailed.value = true; lastSaved.value = false
    val path = when (mode) { "memory" -> "/memories/$key"; "record" -> "/tasks/$key/record"; else -> "/memories" }
    // On success the draft and the retry body are cleared and the saved state is set.
    model.mutate(path, if (mode == "memory") "PATCH" else "POST", payload) { model.clearDraft(id); retryDraft.value = null; saveFailed.value = false; lastSaved.value = true }
}
