/*
 * Two Compose dialogs edit albums, and two helpers resolve an album's live photos and its cover.
 * AlbumEditor edits the title, an optional date and the cover, and creates or updates the album
 * with model.mutate. AlbumPhotoEditor uploads picked local images one at a time and then sends the
 * album's full media id list with a PATCH. Both editors keep their form in a model draft under a
 * per-album key, so reopening the dialog restores unsaved edits. Both also store the body they
 * submitted, so a retry can resend it unchanged while the model still reports it pending. Each
 * compares its revision with the album in model.state to detect edits made by the other side.
 */
package cn.ralnorel.xiaowo

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates an album when original is null and edits it otherwise; done receives whatever mutate
 * hands its callback.
 */
@Composable
internal fun AlbumEditor(
    model: AppModel,
    original: JSONObject?,
    close: () -> Unit,
    done: (JSONObject) -> Unit,
) {
    // Every unsaved new album shares the key "album:new", so reopening the create dialog restores
    // the last unfinished new album.
    val key = "album:${original?.let { identity(it) } ?: "new"}"
    // The draft is read once per key, and each field below prefers the draft over original, so
    // unsaved edits take priority over server values.
    val draft = remember(key) { model.readDraft(key) }
    // Path and method must stay identical between the send and the hasPendingMutation check, or a
    // retry would never be recognised as pending.
    val submittedPath = original?.let { "/albums/${identity(it)}" } ?: "/albums"
    val submittedMethod = if (original == null) "POST" else "PATCH"
    var title by remember(key) { mutableStateOf(draft?.text("title") ?: original?.text("title").orEmpty()) }
    var date by remember(key) { mutableStateOf(draft?.text("event_date") ?: original?.text("event_date").orEmpty()) }
    var cover by remember(key) { mutableStateOf(draft?.text("cover_media_id") ?: original?.text("cover_media_id").orEmpty()) }
    var showCoverPicker by remember { mutableStateOf(false) }
    // optInt gives 0 for a missing field, so the fallback of 1 is reached only when there is
    // neither a draft nor an original, as for a brand-new album.
    var revision by remember(key) {
        mutableIntStateOf(draft?.optInt("revision") ?: original?.optInt("revision") ?: 1)
    }
    // Restoring the submitted body from the draft keeps a sent but unconfirmed request known
    // across closing and reopening.
    var submittedBody by remember(key) { mutableStateOf(draft?.optJSONObject("submitted_body")) }
    var saving by remember { mutableStateOf(false) }
    // Without a stored body nothing can be pending.
    val pending = submittedBody?.let { model.hasPendingMutation(submittedPath, submittedMethod, it) } ?: false
    // When creating, the predicate yields null, which is not true, so latest stays null and no
    // conflict can arise.
    val latest = model.state.items("albums").firstOrNull { original?.let { current -> identity(it) == identity(current) } == true }
    // Example: the dialog opened at revision 3 and the other side saved revision 4, so Save stays
    // disabled until the user adopts revision 4.
    val conflict = latest != null && latest.optInt("revision") != revision
    // busy locks the inputs, but the confirm button checks only model.busy so that a pending
    // request can still be retried.
    val busy = model.busy || pending
    val context = LocalContext.current

    // Rewrites the draft after every change to these values, so each keystroke is checkpointed.
    LaunchedEffect(title, date, cover, revision, submittedBody) {
        model.writeDraft(
            key,
            json(
                "title" to title,
                "event_date" to date,
                "cover_media_id" to cover,
                "revision" to revision,
                "submitted_body" to submittedBody,
            ),
        )
    }
    // Dismissal is ignored while the model is busy. Confirm is enabled for a retry whenever
    // pending. Otherwise it needs a non-blank title, no conflict, and a date that is either blank
    // or accepted by validDate.
    AlertDialog(
        onDismissRequest = {
            if (!model.busy) {
                model.writeDraft(
                    key,
                    json(
                        "title" to title,
                        "event_date" to date,
                        "cover_media_id" to cover,
                        "revision" to revision,
                        "submitted_body" to submittedBody,
                    ),
                )
                close()
            }
        },
        confirmButton = {
            TextButton(
                enabled = !model.busy && (pending || title.isNotBlank() && !conflict && (date.isBlank() || validDate(date))),
                onClick = {
                    saving = true
                    // A pending request is resent unchanged so the server can match it.
                    val body = if (pending) JSONObject(submittedBody!!.toString()) else json(
                        "title" to title.trim(),
                        "event_date" to date.ifBlank { null },
                        "cover_media_id" to cover.toLongOrNull(),
                    ).apply { if (original != null) put("revision", revision) }
                    submittedBody = body
                    model.writeDraft(
                        key,
                        json(
                            "title" to title,
                            "event_date" to date,
                            "cover_media_id" to cover,
                            "revision" to revision,
                            "submitted_body" to submittedBody,
                        ),
                    )
                    model.mutate(submittedPath, submittedMethod, body) { result ->
                        model.clearDraft(key)
                        // The click handler resends a fresh copy of the stored body when pending;
                        // otherwise it builds a new body. That body has a trimmed title, null for
                        // a blank date, and a cover sent as a Long, which becomes null when blank
                        // or not numeric. Edits also carry the revision. The body is stored and
                        // written to the draft before mutate, so a request still in flight
                        // survives the dialog closing. The callback clears the draft before
                        // handing the result on.
                        done(result)
                    }
                },
            ) {
                // Checked in order: busy wins, then retry, then the create label, then plain save.
                Text(
                    when {
                        model.busy -> "保存中…"
                        pending -> "重试确认"
                        original == null -> "创建并选照片"
                        else -> "保存"
                    },
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    model.writeDraft(
                        key,
                        json(
                            "title" to title,
                            "event_date" to date,
                            "cover_media_id" to cover,
                            "revision" to revision,
                            "submitted_body" to submittedBody,
                        ),
                    )
                    close()
                },
                enabled = !model.busy,
            ) { Text("取消") }
        },
        title = { Text(if (original == null) "新建相册" else "相册信息") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input that would exceed 80 characters is rejected entirely rather than
                // truncated, so an over-long paste changes nothing.
                Field(
                    title,
                    { if (it.length <= 80) title = it },
                    "给这段回忆起个名字",
                    enabled = !busy,
                )
                Text(
                    "一次旅行、一顿晚餐，或我们喜欢的合照。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // DatePickerDialog months are zero-based, hence the -1 when seeding and the +1 on
                // return: index 2 becomes month 3. A blank or unparseable date seeds the picker
                // with today(), and the result is stored as ISO yyyy-MM-dd.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = {
                            val selected = runCatching { LocalDate.parse(date) }.getOrDefault(today())
                            DatePickerDialog(
                                context,
                                { _, year, month, dayOfMonth ->
                                    date = LocalDate.of(year, month + 1, dayOfMonth).toString()
                                },
                                selected.year,
                                selected.monthValue - 1,
                                selected.dayOfMonth,
                            ).show()
                        },
                        enabled = !busy,
                    ) {
                        Text(date.ifBlank { "加一个日期（可选）" })
                    }
                    // Clearing the date leaves it blank, which is sent as null.
                    if (date.isNotBlank()) {
                        TextButton(onClick = { date = "" }, enabled = !busy) { Text("清除") }
                    }
                }
                // The cover row appears only when editing, since a new album has no photos to
                // choose from.
                if (original != null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // latest is preferred so the preview reflects photos the other side has
                        // added or removed.
                        val currentAlbum = latest ?: original
                        val albumMedia = albumPhotos(
                            currentAlbum,
                            model.state.items("media"),
                        )
                        // Shows the chosen cover if it is still among the album's live photos,
                        // otherwise the first photo. This matches the albumCover rule, so a blank
                        // or stale cover id falls back to the first.
                        val coverMedia = albumMedia.firstOrNull { identity(it) == cover }
                            ?: albumMedia.firstOrNull()
                        if (coverMedia != null) {
                            PrivatePhoto(
                                model,
                                coverMedia,
                                crop = true,
                                modifier = Modifier.size(64.dp).clip(MaterialTheme.shapes.small),
                            )
                        }
                        // A blank cover means automatic selection.
                        TextButton(onClick = { showCoverPicker = true }, enabled = !busy) {
                            Text(if (cover.isBlank()) "选择封面（当前自动）" else "更换封面")
                        }
                    }
                }
                if (pending) {
                    MessageText("上次保存结果还未确认，重试会核对同一个相册。")
                }
                // Hidden while pending, because a retry must resend the old body unchanged.
                // Adopting the latest only takes its revision; the title, date and cover edits
                // stay. conflict is true only when latest is non-null.
                if (conflict && !pending) {
                    MessageText("对方刚整理过这个相册。最新名称：${latest!!.text("title")}")
                    TextButton(onClick = { revision = latest.optInt("revision") }, enabled = !model.busy) {
                        Text("使用最新版本")
                    }
                }
                // saving is set on the first click, so once the model is no longer busy its
                // message is shown under the form.
                if (saving && !model.busy) {
                    Text(model.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
    // Opens only for existing albums and lists the same live photos as the preview.
    if (showCoverPicker && original != null) {
        AlertDialog(
            onDismissRequest = { showCoverPicker = false },
            confirmButton = { TextButton(onClick = { showCoverPicker = false }) { Text("取消") } },
            title = { Text("选择封面") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Choosing automatic blanks the cover, which is later sent as null.
                    item {
                        TextButton(onClick = {
                            cover = ""
                            showCoverPicker = false
                        }) {
                            Text("自动")
                        }
                    }
                    // Three photos per row; with 7 photos the last row holds one.
                    items(albumPhotos(latest ?: original, model.state.items("media")).chunked(3)) { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            row.forEach { media ->
                                PrivatePhoto(
                                    model,
                                    media,
                                    crop = true,
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .clip(MaterialTheme.shapes.small)
                                        .clickable {
                                            // Stores the id as a string; it is converted with
                                            // toLongOrNull only when saving.
                                            cover = identity(media)
                                            showCoverPicker = false
                                        },
                                )
                            }
                            // Pads a short last row with spacers so its tiles keep a third of the
                            // width, e.g. one photo gets two spacers.
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Edits which photos belong to an existing album. The user toggles already uploaded media and
 * queues local images, which are uploaded in sequence before a single PATCH sends revision and
 * media_ids. The draft keeps the baseline ids, the selection, the queued URIs, the revision, the
 * submitted body and an uploaded flag, so the work can resume after closing. A conflict is
 * resolved by replaying the user's additions and removals onto the latest album.
 */
@Composable
internal fun AlbumPhotoEditor(
    model: AppModel,
    original: JSONObject,
    close: () -> Unit,
    done: () -> Unit,
) {
    val key = "album-photos:${identity(original)}"
    val path = "/albums/${identity(original)}"
    val draft = remember(key) { model.readDraft(key) }
    // baseline holds the album's ids when editing began; conflict resolution diffs the selection
    // against it.
    var baseline by remember(key) { mutableStateOf(draft?.ids("baseline") ?: original.ids("media_ids")) }
    var selected by remember(key) { mutableStateOf(draft?.ids("media_ids") ?: original.ids("media_ids")) }
    // Content URIs picked but not yet uploaded; each is removed only after its upload succeeds.
    var local by remember(key) { mutableStateOf(draft?.ids("local_uris") ?: emptyList<String>()) }
    var revision by remember(key) { mutableIntStateOf(draft?.optInt("revision") ?: original.optInt("revision")) }
    var submittedBody by remember(key) { mutableStateOf(draft?.optJSONObject("submitted_body")) }
    // Persisted so the notice about already uploaded photos survives reopening.
    var uploaded by remember(key) { mutableStateOf(draft?.optBoolean("uploaded") ?: false) }
    var uploadingStatus by remember { mutableStateOf("") }
    // Holds media returned by uploads, so new tiles can render before model.state lists them.
    var uploadedPhotos by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var saving by remember { mutableStateOf(false) }
    // Set once the final PATCH is sent; model.message is then shown as its outcome.
    var completionAttempted by remember { mutableStateOf(false) }
    // Falls back to original, so a missing album never conflicts with itself.
    val latest = model.state.items("albums").firstOrNull { identity(it) == identity(original) } ?: original
    val pending = submittedBody?.let { model.hasPendingMutation(path, "PATCH", it) } ?: false
    val conflict = latest.optInt("revision") != revision
    val working = saving || model.busy
    // working blocks closing and the Done button. busy also blocks picking and toggling while a
    // sent body is pending, so the selection cannot drift from what was sent.
    val busy = working || pending
    val allMedia = model.state.items("media")
    // Non-deleted media, newest first by created_at compared as strings.
    val fresh = allMedia.filter { it.text("deleted_at").isBlank() }.sortedByDescending { it.text("created_at") }
    // Selected ids come first in selection order, then every other live photo; distinct lists each
    // once, and keeps selected ids even if they are no longer live.
    val available = (selected + fresh.map { identity(it) }).distinct()
    // Writes the complete editor state; it is called before closing, after each upload and before
    // the PATCH.
    fun checkpoint() {
        model.writeDraft(
            key,
            json(
                "baseline" to JSONArray(baseline),
                "media_ids" to JSONArray(selected),
                "local_uris" to JSONArray(local),
                "revision" to revision,
                "submitted_body" to submittedBody,
                "uploaded" to uploaded,
            ),
        )
    }
    // Example: 2 queued and 10 selected gives min(7, 488) = 7 free slots. Picking 10 images then
    // keeps 7 and shows the limit notice. Negative space is clamped to 0.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val space = minOf(
            9 - local.size,
            500 - selected.size - local.size,
        ).coerceAtLeast(0)
        // Duplicates and URIs already queued are dropped before applying the limit.
        val accepted = uris.map { it.toString() }.distinct().filterNot { it in local }.take(space)
        accepted.forEach { raw ->
            runCatching {
                // A persistable read grant keeps the URI readable after a restart. Providers that
                // refuse it throw, and runCatching ignores that.
                model.context.contentResolver.takePersistableUriPermission(
                    Uri.parse(raw),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
        local = local + accepted
        // Compares the raw pick count, so a pick cut down only by duplicates also shows the
        // notice.
        if (uris.size > space) uploadingStatus = "每批最多上传 9 张；一个相册最多收录 500 张。"
        checkpoint()
    }
    // Autosaves the draft whenever the selection, the queue, the revision or the body changes.
    LaunchedEffect(selected, local, revision, submittedBody) {
        model.writeDraft(
            key,
            json(
                "baseline" to JSONArray(baseline),
                "media_ids" to JSONArray(selected),
                "local_uris" to JSONArray(local),
                "revision" to revision,
                "submitted_body" to submittedBody,
                "uploaded" to uploaded,
            ),
        )
    }
    // Uploads local photos one at a time, then submits the album's media list.
    LaunchedEffect(saving, model.busy, local, selected) {
        // The effect restarts whenever saving, model.busy, local or selected changes, and acts
        // only when saving and the model is idle. A successful upload shrinks local, which
        // restarts the effect for the next URI, so uploads run one after another until the queue
        // is empty.
        if (saving && !model.busy) {
            val next = local.firstOrNull()
            if (next != null) {
                uploadingStatus = "正在上传，还剩 ${local.size} 张…"
                // On success the media joins selected and uploadedPhotos and its URI leaves the
                // queue, all checkpointed before the acknowledgement. On failure saving stops and
                // the remaining URIs stay queued for a retry.
                model.uploadForRecord(Uri.parse(next)) { media, error ->
                    if (media != null && identity(media).isNotBlank()) {
                        uploadedPhotos = uploadedPhotos + (identity(media) to media)
                        selected = (selected + identity(media)).distinct()
                        local = local - next
                        uploaded = true
                        checkpoint()
                        model.acknowledgeRecordUpload(Uri.parse(next))
                    } else {
                        saving = false
                        uploadingStatus = error ?: "上传未完成，可以继续重试。"
                    }
                }
            } else {
                // With nothing left to upload, saving ends before the PATCH, and
                // completionAttempted lets the model's message appear once it is no longer busy.
                saving = false
                completionAttempted = true
                uploadingStatus = "正在整理到相册…"
                // A pending body is resent as a copy. Otherwise ids that are not numeric are
                // dropped, e.g. ["12","abc","7"] becomes [12, 7].
                val body = if (pending) JSONObject(submittedBody!!.toString()) else json(
                    "revision" to revision,
                    "media_ids" to JSONArray(selected.mapNotNull { it.toLongOrNull() }),
                )
                // Stored and checkpointed before mutate, so the pending check still has the exact
                // body after reopening.
                submittedBody = body
                checkpoint()
                // The callback discards the draft before notifying the caller.
                model.mutate(path, "PATCH", body) {
                    model.clearDraft(key)
                    done()
                }
            }
        }
    }
    // Outside taps never dismiss, and back press or dismissal is refused while working, so an
    // upload cannot be orphaned mid-run.
    Dialog(
        onDismissRequest = {
            if (!working) {
                checkpoint()
                close()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !working,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier.padding(16.dp).heightIn(max = 730.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = {
                        checkpoint()
                        close()
                    }, enabled = !working) {
                        Text("取消")
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            original.text("title"),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The count includes queued local images that are not yet uploaded.
                        MessageText("已选 ${selected.size + local.size} 张")
                    }
                    // Resets the previous outcome and sets saving, which starts the
                    // upload-then-PATCH effect.
                    TextButton(
                        enabled = !working && (pending || !conflict),
                        onClick = {
                            completionAttempted = false
                            saving = true
                        },
                    ) {
                        Text(if (working) "保存中…" else if (pending) "重试确认" else "完成")
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Mirrors the picker's limits: at most 9 queued and 500 in total.
                    OutlinedButton(
                        onClick = { picker.launch(arrayOf("image/*")) },
                        enabled = !busy && local.size < 9 &&
                            selected.size + local.size < 500,
                    ) {
                        Text("添加照片")
                    }
                    Text(
                        "  或勾选已有照片",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (uploaded) {
                    MessageText("新照片已进入全部照片。即使这次整理失败，照片也在；重试即可继续加入本相册。")
                }
                if (pending) {
                    MessageText("上次整理结果待确认，重试会继续核对原来的选择。")
                }
                // Example: baseline [1,2,3] and selected [2,3,4] give added [4] and removed [1].
                // With latest [1,2,5] the selection becomes [2,5,4], the baseline becomes [1,2,5],
                // and the revision becomes the latest one.
                if (conflict && !pending) {
                    MessageText("对方刚整理过这个相册，你的增减还在。")
                    TextButton(
                        onClick = {
                            // Reapply local additions and removals on top of the latest album.
                            val added = selected - baseline.toSet()
                            val removed = baseline - selected.toSet()
                            selected = ((latest.ids("media_ids") - removed.toSet()) + added).distinct()
                            baseline = latest.ids("media_ids")
                            revision = latest.optInt("revision")
                            checkpoint()
                        },
                        enabled = !working,
                    ) {
                        Text("使用最新版本")
                    }
                }
                // Progress shows while working or before any completion attempt; after an attempt
                // the error text below replaces it.
                if (uploadingStatus.isNotBlank() && (working || !completionAttempted)) {
                    MessageText(uploadingStatus)
                }
                if (completionAttempted && !working) {
                    Text(
                        "${model.message}\n本次选择已保留。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // fill = false lets the grid shrink with few photos, while the outer column caps
                // the height.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false).heightIn(min = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (local.isNotEmpty()) {
                        item { Text("本地照片") }
                    }
                    // Rows are keyed by their first URI, which is unique because the queue is
                    // distinct; previews load straight from the URI.
                    items(local.chunked(3), key = { "local:${it.first()}" }) { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            row.forEach { uri ->
                                AsyncImage(
                                    model = Uri.parse(uri),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .clip(MaterialTheme.shapes.small),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    if (available.isEmpty()) {
                        item { Text("暂无照片") }
                    }
                    // Rows are keyed by their first id; available is distinct, so the keys do not
                    // collide.
                    items(available.chunked(3), key = { "photo:${it.first()}" }) { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            row.forEach { id ->
                                val media = allMedia.firstOrNull { identity(it) == id } ?: uploadedPhotos[id]
                                val photoModifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .clip(MaterialTheme.shapes.small)
                                    .alpha(if (id in selected) 1f else 0.4f)
                                    .clickable(enabled = !busy) {
                                        // Unselected tiles are dimmed to 0.4 alpha; removing an id
                                        // affects only this album.
                                        selected = if (id in selected) selected - id else selected + id
                                    }
                                if (media != null) {
                                    PrivatePhoto(
                                        model,
                                        media,
                                        crop = true,
                                        modifier = photoModifier,
                                    )
                                } else {
                                    Spacer(photoModifier)
                                }
                            }
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                MessageText("取消勾选只会移出本相册，原照片仍保留在全部照片。")
            }
        }
    }
}

/**
 * Keeps the album's id order, dropping ids with no live media. Example: ids [5, 9] with 9 deleted
 * give only media 5.
 */
fun albumPhotos(album: JSONObject, allPhotos: List<JSONObject>): List<JSONObject> =
    album.ids("media_ids").mapNotNull { id ->
        allPhotos.firstOrNull { identity(it) == id && it.text("deleted_at").isBlank() }
    }

/**
 * Returns the cover when it is still a live album photo, otherwise the first live photo, or null
 * for an album with none.
 */
fun albumCover(album: JSONObject, allPhotos: List<JSONObject>): JSONObject? {
    val photos = albumPhotos(album, allPhotos)
    return photos.firstOrNull { identity(it) == album.text("cover_media_id") } ?: photos.firstOrNull()
}
