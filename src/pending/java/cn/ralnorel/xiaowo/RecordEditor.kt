package cn.ralnorel.xiaowo

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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

/*
 * Editor for writing a record: derives the draft key and request target, keeps the
 * editor state, autosaves the local draft, uploads photos and saves, and shows the
 * restore and leave prompts.
 */
@Composable
fun RecordEditor(model: AppModel, task: JSONObject? = null, memory: JSONObject? = null, close: ()->Unit, done: (JSONObject)->Unit) {
    val source = memory ?: task ?: remember { JSONObject() }
    val context = LocalContext.current
    val editingMemory = memory != null
    val creatingDirect = memory == null && task == null
    // A memory counts as a direct record when its task has origin "direct_record". Only then is
    // the title editable and sent.
    val directRecord = creatingDirect || (editingMemory && model.state.items("tasks").any { it.identity() == source.text("task_id") && it.text("origin") == "direct_record" })
    // For example, editing memory 7 gives "memory:7", and task 7 gives "record:7". All new direct
    // records share one key.
    val draftKey = if (creatingDirect) "direct-record:new" else "${if (editingMemory) "memory" else "record"}:${source.identity()}"
    val requestPath = if (editingMemory) "/memories/${source.identity()}" else if (creatingDirect) "/memories" else "/tasks/${source.identity()}/record"
    val requestMethod = if (editingMemory) "PATCH" else "POST"
    // The draft is read once per key. Later autosaves do not change it, so the restore prompt and
    // button layout depend on the draft found on opening.
    val restoredDraft = remember(draftKey) { model.readDraft(draftKey) }
    var askRestoreDraft by remember(draftKey) { mutableStateOf(restoredDraft != null) }
    var title by remember(draftKey) { mutableStateOf(source.text("title")) }
    var note by remember(draftKey) { mutableStateOf(if (editingMemory) source.text("completion_note") else "") }
    var occurredOn by remember(draftKey) { mutableStateOf(if (editingMemory) source.text("occurred_on") else today().toString()) }
    var selected by remember(draftKey) { mutableStateOf(if (editingMemory) source.ids("media_ids") else emptyList<String>()) }
    var localUris by remember(draftKey) { mutableStateOf(emptyList<String>()) }
    var uploadedPhotos by remember(draftKey) { mutableStateOf(emptyMap<String, JSONObject>()) }
    var savedRevision by remember(draftKey) { mutableIntStateOf(source.optInt("revision")) }
    // These are not keyed on draftKey, so they persist if the key changes.
    var askDiscard by remember { mutableStateOf(false) }
    var photoPickerOpen by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var saveAttempted by remember { mutableStateOf(false) }
    var sharedPhotosPending by remember { mutableStateOf(false) }
    var locationStatus by remember { mutableStateOf("") }
    var submittedBody by remember(draftKey) { mutableStateOf<JSONObject?>(null) }
    // Snapshot of the editor as stored in the local draft.
    fun draftValue() = json("title" to title, "completion_note" to note, "occurred_on" to occurredOn, "media_ids" to JSONArray(selected), "local_uris" to JSONArray(localUris), "revision" to savedRevision, "shared_photos" to sharedPhotosPending, "submitted_body" to submittedBody)
    val media = model.state.items("media")
    val currentRecord = if (creatingDirect) null else (if (editingMemory) model.state.items("memories") else model.state.items("tasks")).firstOrNull { it.identity() == source.identity() }
    // The stored revision differs from the one this edit is based on, so saving is blocked until
    // the record is reopened.
    val recordConflict = currentRecord != null && currentRecord.optInt("revision") != savedRevision
    val isBusy = model.busy || saving
    val pendingSaveKnown = submittedBody != null && model.hasPendingMutation(requestPath, requestMethod, submittedBody!!)
    // True when the draft found on opening holds a body the model still reports as pending.
    val draftSaveKnown = restoredDraft?.optJSONObject("submitted_body")?.let { model.hasPendingMutation(requestPath, requestMethod, it) } == true
    val requestPending = isBusy || pendingSaveKnown
    // Unsaved local photos always count as changes.
    val dirty = title != source.text("title") ||
        note != (if (editingMemory) source.text("completion_note") else "") ||
        occurredOn != (if (editingMemory) source.text("occurred_on") else today().toString()) ||
        selected != (if (editingMemory) source.ids("media_ids") else emptyList<String>()) ||
        localUris.isNotEmpty()

    // Closes right away when nothing would be lost, otherwise asks first.
    fun leave() {
        if (isBusy) return
        // A pending save also prompts, so leaving cannot silently drop the record of it.
        if (dirty || pendingSaveKnown) askDiscard = true else { model.clearDraft(draftKey); close() }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val remaining = (9 - selected.size - localUris.size).coerceAtLeast(0)
        val accepted = uris.map { it.toString() }.filter { it !in localUris }.take(remaining)
        // Read permission is persisted so URIs kept in the draft stay readable later. Providers
        // that refuse it are ignored.
        accepted.forEach { raw -> runCatching { model.context.contentResolver.takePersistableUriPermission(Uri.parse(raw), Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        localUris = localUris + accepted
        // This compares the raw count, so picks dropped only as duplicates also trigger the
        // notice.
        if (uris.size > remaining) locationStatus = "每次记录最多选 9 张照片，已保留能放下的照片。"
    }
    // Debounced autosave. Any key change cancels the pending delay, so the draft is written 450 ms
    // after the last edit. It is skipped while the restore prompt is open so the stored draft is
    // not overwritten before the user chooses.
    LaunchedEffect(title, note, occurredOn, selected, localUris, savedRevision, submittedBody, askRestoreDraft) {
        if (askRestoreDraft || !dirty) return@LaunchedEffect
        delay(450)
        model.writeDraft(draftKey, draftValue())
    }
    // Drives the save as a loop. Each upload removes one entry from localUris, which restarts this
    // effect to upload the next one. When none are left, the record itself is sent. It does
    // nothing while model.busy, so only one request is in flight at a time.
    LaunchedEffect(saving, model.busy, localUris, selected) {
        if (!saving || model.busy) return@LaunchedEffect
        if (localUris.isNotEmpty()) {
            val next = localUris.first(); locationStatus = "正在上传照片，还剩 ${localUris.size} 张…"
            model.uploadForRecord(Uri.parse(next)) { uploaded, message ->
                if (uploaded == null || uploaded.identity().isBlank()) { saving = false; locationStatus = message ?: "照片上传失败，已保留输入，请重试。" }
                else {
                    val identity = uploaded.identity(); uploadedPhotos = uploadedPhotos + (identity to uploaded)
                    // distinct keeps an id from being listed twice if the server returns one
                    // already selected.
                    selected = (selected + identity).distinct(); localUris = localUris.filter { it != next }
                    sharedPhotosPending = true
                    // Persisting after every upload means a restart will not upload this photo
                    // again.
                    model.writeDraft(draftKey, draftValue())
                    model.acknowledgeRecordUpload(Uri.parse(next))
                }
            }
        } else {
            // saving is cleared before mutate so this effect does not send the record again when
            // its keys change.
            saving = false; locationStatus = "正在保存记录…"; saveAttempted = true
            // If the last submitted body is still a pending mutation, the exact same body is
            // resent instead of a rebuilt one, so a retry cannot become a second, different
            // record. The toString round trip gives a separate object from the one held in state.
            val payload = if (pendingSaveKnown) JSONObject(submittedBody!!.toString()) else json("completion_note" to note.trim(), "media_ids" to JSONArray(selected.mapNotNull { it.toLongOrNull() })).also { body ->
                if (!creatingDirect) body.put("revision", savedRevision)
                if (directRecord) body.put("title", title.trim())
                if (occurredOn.isNotBlank()) body.put("occurred_on", occurredOn)
            }
            // The body is stored and written to the draft before mutate. After a restart,
            // hasPendingMutation can then match it and offer "confirm" instead of a fresh save.
            submittedBody = payload
            model.writeDraft(draftKey, draftValue())
            // Editing a memory returns the memory itself, while the other requests wrap it in
            // "memory".
            model.mutate(requestPath, requestMethod, payload) { response -> model.clearDraft(draftKey); done(if (editingMemory) response else response.obj("memory")) }
        }
    }
    // Back is ignored while busy. An outside tap never closes the dialog, to avoid losing text.
    Dialog({ leave() }, DialogProperties(dismissOnBackPress = !isBusy, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (directRecord) {
                OutlinedTextField(title, { title = it }, label = { Text(if (creatingDirect) "记录标题 *" else "记录标题") }, singleLine = true, enabled = !isBusy, modifier = Modifier.fillMaxWidth())
                Button({ datePickerDialog(context, occurredOn) { occurredOn = it }.show() }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) { Text(if (occurredOn.isBlank()) "记录日期 *" else occurredOn) }
            } else if (editingMemory) {
                Button({ datePickerDialog(context, occurredOn) { occurredOn = it }.show() }, enabled = !isBusy, modifier = Modifier.fillMaxWidth()) { Text(occurredOn) }
            } else Text(source.text("title").ifBlank { "这段记录" }, fontWeight = FontWeight.Bold)
            OutlinedTextField(note, { note = it }, label = { Text(if (directRecord) "记录正文" else "这次怎么做的？") }, enabled = !isBusy, modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button({ picker.launch(arrayOf("image/*")) }, enabled = !isBusy && selected.size + localUris.size < 9, modifier = Modifier.size(56.dp)) { Text("＋") }
                Button({ photoPickerOpen = true }, enabled = !isBusy && localUris.size < 9, modifier = Modifier.size(56.dp)) { Text("相册") }
                (selected + localUris.map { "local:$it" }).forEach { value ->
                    Box(Modifier.size(56.dp)) { if (value.startsWith("local:")) LocalPending(value.removePrefix("local:"), MaterialTheme.shapes.medium) else ServerImage(model, (uploadedPhotos[value] ?: media.firstOrNull { it.identity() == value } ?: json("id" to value)), url=null, modifier=Modifier, shape=MaterialTheme.shapes.medium) }
                } }
            if (recordConflict) { Surface(color=MaterialTheme.colorScheme.errorContainer, shape=MaterialTheme.shapes.medium, modifier=Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) { Text("这段记录已被更新，建议先重新打开再编辑。", fontWeight=FontWeight.SemiBold, color=MaterialTheme.colorScheme.onErrorContainer); Button(close, enabled=!isBusy) { Text("重新打开") } } } }
            if (locationStatus.isNotBlank()) InlineMessage(locationStatus, isError=!requestPending, busy=isBusy)
            if (isBusy && locationStatus.isBlank()) Text(if (model.busy) "正在处理…" else "正在保存…")
            if (restoredDraft == null && !dirty && locationStatus.isNotBlank() && !isBusy) Button(close, modifier=Modifier.fillMaxWidth()) { Text("好了") }
            else if (restoredDraft == null) Row(horizontalArrangement=Arrangement.spacedBy(8.dp), modifier=Modifier.fillMaxWidth()) { TextButton({ leave() }, enabled=!isBusy, modifier=Modifier.weight(1f)) { Text("算了", maxLines=1, softWrap=false) }; Button({ if (!recordConflict) saving=true }, enabled=!isBusy && !recordConflict && (title.isNotBlank() || note.isNotBlank()), modifier=Modifier.weight(1f)) { Text("保存", maxLines=1, softWrap=false) } }
            else Row(horizontalArrangement=Arrangement.spacedBy(8.dp), modifier=Modifier.fillMaxWidth()) { TextButton({ leave() }, enabled=!isBusy, modifier=Modifier.weight(1f)) { Text("我先看看", maxLines=1, softWrap=false) }; Button({ if (!recordConflict) saving=true }, enabled=!isBusy && !recordConflict, modifier=Modifier.weight(1f)) { Text(if(saveAttempted) "再试一次" else "保存", maxLines=1, softWrap=false) } }
        } }
    }
    // When a save is pending, dismissing closes and keeps the draft, so the pending body stays
    // available for checking.
    if (askRestoreDraft) AlertDialog({}, confirmButton={TextButton({ restoredDraft?.let { d -> val oldTitle=source.text("title"); title=d.text("title", oldTitle); note=d.text("completion_note"); occurredOn=d.text("occurred_on"); selected=d.ids("media_ids"); localUris=d.ids("local_uris"); savedRevision=d.optInt("revision", source.optInt("revision")); sharedPhotosPending=d.optBoolean("shared_photos"); submittedBody=d.optJSONObject("submitted_body") }; askRestoreDraft=false }){Text(if(draftSaveKnown) "查看并确认" else "继续编辑")}}, dismissButton={TextButton({ if (draftSaveKnown) close() else { model.clearDraft(draftKey); askRestoreDraft=false } }){Text(if(draftSaveKnown) "稍后确认" else "放弃草稿")}}, title={Text(if(draftSaveKnown) "上次保存还待确认" else "上次写到这里")}, text={Text(if(draftSaveKnown) "已保留原来的提交内容，请继续核对保存结果。" else "有一份还没保存的本机草稿，要接着写吗？")})
    // With a pending save, the confirm button keeps the draft, and dismiss only returns to
    // editing.
    if (askDiscard) AlertDialog({askDiscard=false}, {TextButton({ model.writeDraft(draftKey, draftValue()); close() }){Text(if(pendingSaveKnown) "稍后确认" else "保存草稿")}}, dismissButton={TextButton({ if (pendingSaveKnown) askDiscard=false else { model.clearDraft(draftKey); askDiscard=false; close() } }){Text(if(pendingSaveKnown) "继续编辑" else "放弃草稿")}}, title={Text(if(pendingSaveKnown) "稍后再确认？" else "这篇先留着？")}, text={Text(if(pendingSaveKnown) "保存结果还未确认，原提交会保留。下次打开后可以继续核对，暂时不要重复记录这次经历。" else if(sharedPhotosPending) "正文可以先留在本机。已上传的照片仍会保留在共同相册。" else "草稿只留在这台手机，保存记录后才会让对方看到正文。")})
    // The picker's allowance excludes only local photos.
    if (photoPickerOpen) RecordPhotoPicker(model, selected, 9-localUris.size, { selected=it }) { photoPickerOpen=false }
}
