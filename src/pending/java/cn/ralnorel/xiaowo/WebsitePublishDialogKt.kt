package cn.ralnorel.xiaowo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.UUID

// Main content of the publish dialog: publish status, a pending publication,
// the edit form or the preview, and the action buttons.
@Composable
private fun WebsitePublishDialogContent(
    model: AppModel,
    draftId: String,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    dateState: MutableState<String>,
    selectedState: MutableState<List<String>>,
    revisionState: MutableIntState,
    operationIdState: MutableState<String>,
    resultState: MutableState<JSONObject?>,
    onClose: () -> Unit,
    remoteState: MutableState<JSONObject?>,
    locked: Boolean,
    connected: Boolean,
    ready: Boolean,
    hasRemoteChanges: Boolean,
    unavailable: Boolean,
    compact: Boolean,
    inputEnabled: Boolean,
    errorState: MutableState<String>,
    responseState: MutableState<JSONObject?>,
    confirmState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    record: JSONObject,
    siteInfoState: MutableState<JSONObject>,
    siteAvailableState: MutableState<Boolean>,
    context: Context,
    photos: List<JSONObject>,
    hasMissing: Boolean,
    latestRecord: JSONObject,
    siteName: String,
    expandedState: MutableState<Boolean>,
    baseUrl: String
) {
    Column(
        Modifier
            .padding(18.dp)
            .heightIn(max = 750.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null remoteState means the edit form is showing; a non-null one means the preview
            // is showing.
            Text(
                if (remoteState.value == null) "整理到网站" else "发布前预览",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            // The draft is saved before the dialog closes, so leaving keeps the current text, date
            // and selection.
            TextButton(onClick = {
                saveDraft(model, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, resultState)
                onClose()
            }, enabled = !model.busy) { Text("返回编辑") }
        }
        // Only this inner column scrolls and takes the remaining height, so the header row stays
        // in view.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
        if (loadingState.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (siteAvailableState.value) {
            Surface(color = MaterialTheme.colorScheme.surfaceContainer, shape = MaterialTheme.shapes.medium) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("发布到${siteName}", style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (connected) "本页只整理这一篇，确认发布后才会发送所选照片。"
                        else "先连接当前小窝，再选择要分享的片段。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (!connected) {
                        TextButton(onClick = { expandedState.value = true }, enabled = !locked) { Text("连接小窝") }
                    }
                }
            }
        }
        // The site answered but has publishing disabled, so only the local draft can be kept.
        if (siteAvailableState.value && !siteInfoState.value.optBoolean("enabled")) {
            MessageText("网站联动暂未开放，可以先保存这份本机草稿。")
        }
        responseState.value?.let { publication ->
            WebsitePublicationCard(
                model,
                publication,
                baseUrl,
                locked,
                onRefresh = { query(model, operationIdState, errorState, responseState, resultState, remoteState, confirmState, draftId, titleState, bodyState, dateState, selectedState, revisionState, record, loadingState, siteInfoState, siteAvailableState) },
                onRetry = if (connected && ready) {
                    { retry(model, operationIdState, errorState, responseState, resultState, remoteState, confirmState, draftId, titleState, bodyState, dateState, selectedState, revisionState, record, loadingState, siteInfoState, siteAvailableState) }
                } else null,
                onError = { errorState.value = it }
            )
            // A published post is edited on the website. This record and the site article are kept
            // apart.
            if (text(publication, "status") == "published") {
                MessageText("需要修改网站原文时，请到网站管理页编辑。这里的经历与网站文章分别保留。")
            }
            // The admin button appears only for cancelled posts, and only when admin_url resolves
            // to a link.
            if (text(publication, "status") == "cancelled" && websiteLink(text(siteInfoState.value, "admin_url"), baseUrl) != null) {
                OutlinedButton(onClick = { openWebsiteAdmin(model, baseUrl, siteInfoState, errorState) }, modifier = Modifier.fillMaxWidth(), enabled = !locked) { Text("打开网站后台") }
            }
        }
        // A non-null resultState means a frozen request whose outcome is not yet known. Querying
        // comes first so the same post is not submitted twice.
        if (resultState.value != null) {
            Text("上次发布还待确认", style = MaterialTheme.typography.titleMedium)
            MessageText("已保留原来的标题、配文、日期和选图。先核对这一篇的结果，避免重复提交。")
            PrimaryAction("查询发布结果", !locked) {
                query(model, operationIdState, errorState, responseState, resultState, remoteState, confirmState, draftId, titleState, bodyState, dateState, selectedState, revisionState, record, loadingState, siteInfoState, siteAvailableState)
            }
            // Resending reuses the frozen request and its existing operation id. No new id is made
            // here.
            OutlinedButton(
                onClick = { sendFrozen(model, resultState, errorState, confirmState, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, responseState, remoteState, record, loadingState, siteInfoState, siteAvailableState) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !locked && connected && ready && !hasRemoteChanges && !unavailable
            ) { Text("重新发送") }
            // Discarding is offered only once confirmState is set. It clears every piece of
            // pending publish state and saves, so the draft no longer carries the old operation.
            if (confirmState.value) {
                TextButton(onClick = {
                    resultState.value = null
                    operationIdState.value = ""
                    responseState.value = null
                    remoteState.value = null
                    errorState.value = ""
                    confirmState.value = false
                    saveDraft(model, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, resultState)
                }, enabled = !locked) { Text("放弃并重新整理") }
            }
        }
        if (!compact) {
            if (remoteState.value == null) {
                // Input is cut to 80 characters by websiteCharacters. The counter below counts
                // code points, so an emoji stored as two UTF-16 chars counts as 1.
                Field(titleState.value, { titleState.value = websiteCharacters(it, 80) }, "网站标题", enabled = inputEnabled)
                Text(
                    "${titleState.value.codePointCount(0, titleState.value.length)}/80",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = { pickWebsiteDate(context, dateState) }, enabled = inputEnabled) {
                    Text(
                        if (dateState.value.isBlank()) "选择照片回忆的日期  ›"
                        else "回忆日期 · ${dateState.value}  ›"
                    )
                }
                Field(
                    bodyState.value,
                    { bodyState.value = websiteCharacters(it, 1500) },
                    "写在网站里的话",
                    Modifier.heightIn(min = 120.dp),
                    false,
                    inputEnabled
                )
                Text(
                    "${bodyState.value.codePointCount(0, bodyState.value.length)}/1500",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text("挑选照片 · ${selectedState.value.size}/9", style = MaterialTheme.typography.titleSmall)
                MessageText("从这条经历里选 1–9 张照片，点击照片可选中或取消。")
                if (photos.isEmpty()) {
                    MessageText("这条经历还没有可发布的照片。先回到经历中添加照片，再来整理。")
                }
                WebsitePhotoSelection(model, photos, selectedState.value, inputEnabled) { selectedState.value = it }
                if (hasMissing) {
                    MessageText("部分已选照片不在当前经历中，或已移入回收站。")
                    // Keeps only selected ids that still match the identity of a photo in this
                    // record.
                    TextButton(onClick = {
                        selectedState.value = selectedState.value.filter { id -> photos.any { identity(it) == id } }
                    }, enabled = inputEnabled) { Text("移除失效照片") }
                }
                if (unavailable || !ready) {
                    MessageText("这条经历已不可用，或不是当前账号记录的内容，暂时不能发布。")
                }
                if (hasRemoteChanges) {
                    MessageText("App 原记录刚有更新。请先核对，当前网页配文已为你保留。")
                    // Continuing with the latest record adopts its revision and drops selected ids
                    // that no longer match a photo. It also leaves the preview, so a new preview
                    // is built against that revision.
                    TextButton(onClick = {
                        revisionState.intValue = latestRecord.optInt("revision")
                        selectedState.value = selectedState.value.filter { id -> photos.any { identity(it) == id } }
                        remoteState.value = null
                    }, enabled = inputEnabled) { Text("按最新记录继续") }
                }
                // Previewing needs the site to be enabled and connected, a usable and unchanged
                // record, no missing photos, a non-blank title, a valid date and 1 to 9 selected
                // photos.
                val canPreview = siteAvailableState.value &&
                    siteInfoState.value.optBoolean("enabled") &&
                    connected && !locked && ready && !unavailable && !hasRemoteChanges && !hasMissing &&
                    titleState.value.isNotBlank() &&
                    validDate(dateState.value) &&
                    selectedState.value.size in 1..9
                PrimaryAction("预览这次发布", canPreview) {
                    buildPreview(record, model, errorState, revisionState, titleState, bodyState, dateState, selectedState, remoteState, draftId, operationIdState, resultState)
                }
            } else {
                Text(
                    dateState.value,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(titleState.value, style = MaterialTheme.typography.headlineSmall)
                if (bodyState.value.isNotBlank()) {
                    Text(bodyState.value, style = MaterialTheme.typography.bodyLarge)
                }
                WebsitePhotoPreview(model, photos, selectedState.value)
                MessageText("以上照片和文字将展示在${siteName}。访问该网站的人可能看到这篇回忆，请确认内容适合分享。")
                if (hasRemoteChanges || unavailable || hasMissing) {
                    MessageText("原记录或照片已变化，请返回调整并重新预览。")
                }
                PrimaryAction(
                    "确认发布到${siteName}",
                    !locked && connected && ready && !hasRemoteChanges && !unavailable && !hasMissing
                ) {
                    // Confirming starts a new operation: a fresh id, and a copy of the previewed
                    // request (rebuilt from its JSON text) stamped with that id and
                    // confirm_public. Later changes to remoteState do not reach this frozen
                    // request.
                    operationIdState.value = UUID.randomUUID().toString()
                    // The non-null assertion holds here because this branch renders only while
                    // remoteState is non-null.
                    resultState.value = JSONObject(remoteState.value!!.toString())
                        .put("operation_id", operationIdState.value)
                        .put("confirm_public", true)
                    responseState.value = null
                    // The draft is saved before sendFrozen runs, so the operation id and frozen
                    // request are already stored when sending begins.
                    saveDraft(model, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, resultState)
                    sendFrozen(model, resultState, errorState, confirmState, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, responseState, remoteState, record, loadingState, siteInfoState, siteAvailableState)
                }
                // Clearing the preview returns to the form. Title, text, date and selection stay
                // as they were.
                TextButton(onClick = { remoteState.value = null }, enabled = !locked) { Text("返回修改") }
            }
        }
        if (errorState.value.isNotBlank()) {
            Text(
                errorState.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (!compact) {
            // Reloading the record only touches remoteState. The caption fields are left as typed.
            TextButton(onClick = { reloadRecord(model, remoteState) }, enabled = !model.busy && !model.loading) {
                Text(if (model.loading) "正在读取原记录…" else "刷新原记录，保留这份配文")
            }
        }
        // Refresh is hidden while loading, so two refreshes cannot overlap.
        if (!loadingState.value) {
            TextButton(onClick = {
                refresh(model, record, loadingState, errorState, siteInfoState, siteAvailableState, operationIdState, responseState, resultState, remoteState, confirmState, draftId, titleState, bodyState, dateState, selectedState, revisionState)
            }, enabled = !model.busy) { Text("刷新") }
        }
        }
    }
}
