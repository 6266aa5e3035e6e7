package cn.ralnorel.xiaowo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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
    privateRecords: List<JSONObject>,
    privateObjectsState: MutableState<Map<String, JSONObject>>,
    photoLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    showCameraState: MutableState<Boolean>
) {
    // The 740dp cap and imePadding bound this column, so the inner weighted column scrolls instead
    // of pushing the top bar off screen when the keyboard opens.
    Column(
        modifier = Modifier
            .padding(18.dp)
            .heightIn(max = 740.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 顶部：取消 · 标题 · 保存
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Cancel is disabled during a save; leave() gets the dirty and retry flags and
            // confirmDiscardState, so it can ask before discarding.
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
            // Because && binds tighter than ||, a pending retry enables saving even when an
            // update, title or date check would fail.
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
                // The label is checked in order: saving first, then retry, then plain save.
                Text(if (saving) "保存中…" else if (saveNeedsRetry) "重试确认" else "保存")
            }
        }

        // With fill = false, this column takes only the space its content needs, up to what
        // remains below the top bar.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 标题：可编辑时显示输入框，否则只展示原标题。
            if (showTitleField) {
                // Input longer than 120 characters is cut silently, including pasted text.
                Field(
                    value = titleState.value,
                    onChange = { titleState.value = it.take(120) },
                    placeholder = "给这一天起个标题",
                    enabled = !inputLocked
                )
            } else {
                Text(
                    record.text("title"),
                    style = MaterialTheme.typography.headlineSmall
                )
            }

            // 日期：点开后挑选经历日期。
            TextButton(onClick = { pickRecordDate(context, dateState) }, enabled = !inputLocked) {
                Text(
                    if (dateState.value.isBlank()) "补上这一天  ›" else "经历日期 · " + dateState.value + "  ›"
                )
            }

            // The body is capped at 2000 characters the same way.
            Field(
                bodyState.value,
                { bodyState.value = it.take(2000) },
                "那天发生了什么",
                Modifier.heightIn(min = 150.dp),
                false,
                !inputLocked
            )

            Text("照片", style = MaterialTheme.typography.titleSmall)
            // This count covers shared and local photos together; the nine-photo limit below
            // applies to the sum.
            val photoCount = sharedPhotosState.value.size + localPhotosState.value.size
            if (photoCount == 0) {
                MessageText("可以配几张照片，也可以只留一句话。")
            }
            // 照片三张一行：先列共同相册里的，再列手机照片；右上角可移除。
            (sharedPhotosState.value.map { false to it } + localPhotosState.value.map { true to it })
                .chunked(3)
                .forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each tile is a pair: isLocal is false for the shared-album photos listed
                        // first and true for the phone photos after them.
                        row.forEach { (isLocal, path) ->
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.medium)
                            ) {
                                if (isLocal) {
                                    LocalPhoto(model, path, Modifier.fillMaxSize())
                                } else {
                                    // The privateObjectsState map is checked before
                                    // privateRecords; if neither has the path, a placeholder is
                                    // shown, but the path stays listed and can still be removed.
                                    val meta = privateObjectsState.value[path]
                                        ?: privateRecords.firstOrNull { it.identity() == path }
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
                                // This button is declared after the photo, so the Box draws it on
                                // top, in the corner.
                                FilledTonalIconButton(
                                    onClick = { removeEditorPhoto(isLocal, path, localPhotosState, sharedPhotosState) },
                                    modifier = Modifier.align(Alignment.TopEnd).size(34.dp).padding(2.dp),
                                    enabled = !inputLocked
                                ) { removePhotoIcon() }
                            }
                        }
                        // Spacers fill short rows so every tile keeps the same width; for 7 photos
                        // the rows hold 3, 3 and 1, and the last row gets 2 spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
                    }
                }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both add buttons turn off at 9, for example 6 shared plus 3 local.
                OutlinedButton(
                    onClick = { photoLauncher.launch(arrayOf("image/*")) },
                    enabled = !inputLocked && photoCount < 9
                ) { pickPhotosLabel() }
                TextButton(
                    onClick = { showCameraState.value = true },
                    enabled = !inputLocked && photoCount < 9
                ) { takePhotoLabel() }
            }
            if (localPhotosState.value.isNotEmpty()) MessageText("手机照片会在保存时上传到共同相册。")
            if (sharedUploadedState.value) MessageText("已有照片上传到共同相册。即使暂存或放弃正文，已上传的照片仍会保留。")
            if (saveNeedsRetry) MessageText("上次保存的结果还未确认。先重试确认这一次，原来的正文、日期和照片都已保留。")
            // While a retry is pending, the update notice is hidden so the retry message stands
            // alone.
            if (hasUpdate && !saveNeedsRetry) {
                // This relies on latest being non-null whenever hasUpdate is true; otherwise !!
                // throws.
                val detail = if (editing) {
                    "最新正文：" + latest!!.text("completion_note")
                } else {
                    "请先核对小事状态。"
                }
                MessageText("这条内容刚有更新，你的输入已保留。" + detail)
                // This adopts the latest revision, so the next save is based on it.
                TextButton(
                    onClick = { revisionState.intValue = latest!!.optInt("revision") },
                    enabled = !saving
                ) { revisionConfirmLabel() }
            }
            // Once a save has failed and is idle, the error block below shows instead, so the
            // message is not shown twice.
            if (saveErrorState.value.isNotBlank() && (saving || !saveFailedState.value)) {
                MessageText(saveErrorState.value)
            }
            if (saveFailedState.value && !saving) {
                // When model.message is blank, a generic retry text is used; the note about
                // retained input is always appended.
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
