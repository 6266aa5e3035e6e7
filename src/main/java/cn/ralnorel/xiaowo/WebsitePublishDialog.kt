/*
 * Provides two Compose dialogs. One turns a single memory into a post on a connected website. The
 * other connects this space to that website with a connection code, disconnects it, and lists what
 * has been published. In the publish dialog, the caption, date, photo choice and source revision
 * start from a saved draft or from the memory, and are saved back after each change. A server
 * preview then normalizes them. Confirming freezes the previewed request under a new operation id
 * and stores it in the draft before it is sent. After that, the outcome is settled only by
 * querying, retrying or resending that same operation; a failed send is not repeated on its own.
 * All of these steps share one set of MutableState holders, which the top-level helpers below read
 * and write.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.app.DatePickerDialog
import androidx.compose.foundation.layout.ColumnScope
import java.time.LocalDate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.FlowRow
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType

/**
 * Entry point of the publish flow for one memory. It owns every piece of form and publish state,
 * loads site and publication info on first show, and autosaves the draft. The draft is saved again
 * when the user closes. Edits and all network actions are handled in WebsitePublishDialogContent
 * and the helpers, which all receive the same state holders.
 */
@Composable
fun WebsitePublishDialog(
    model: AppModel,
    memory: JSONObject,
    close: () -> Unit
) {
    val context = LocalContext.current
    val memoryId = identity(memory)
    // The draft is stored under key, which holds only the memory id. draftKey adds the user and
    // the space and is used only as the remember key, so switching account or space discards the
    // in-memory form and reads the draft again.
    val key = "website:memory:$memoryId"
    val draftKey = "${model.userId}:${identity(model.state.obj("space"))}:$key"
    // A saved draft, when present, wins over the memory for every field below. This keeps an
    // unsent caption or a frozen request across dialog reopenings.
    val original = remember(draftKey) { model.readDraft(key) }
    // Without a draft, the title and the description are cut to 80 and 1500 code points of the
    // memory's title and completion note. These are the same limits the input fields enforce.
    val title = remember(draftKey) { mutableStateOf(original?.text("title") ?: websiteCharacters(memory.text("title"), 80)) }
    val description = remember(draftKey) { mutableStateOf(original?.text("description") ?: websiteCharacters(memory.text("completion_note"), 1500)) }
    val occurredOn = remember(draftKey) { mutableStateOf(original?.text("occurred_on") ?: memory.text("occurred_on")) }
    // Memory media ids are de-duplicated before the first 9 are taken. For example, [a, a, b]
    // becomes [a, b]. Ids from a draft are used as saved.
    val images = remember(draftKey) { mutableStateOf(original?.ids("media_ids") ?: memory.ids("media_ids").distinct().take(9)) }
    // The revision of the memory that the caption was written against. A draft without
    // source_revision falls back to the memory's current revision.
    val revision = remember(draftKey) { mutableIntStateOf(original?.optInt("source_revision", memory.optInt("revision")) ?: memory.optInt("revision")) }
    // A non-null value is a request that was confirmed and possibly sent, but whose result is
    // unknown. While it is set, the form inputs are disabled.
    val frozen = remember(draftKey) { mutableStateOf(original?.optJSONObject("submitted_body")) }
    // The id of the last confirmed operation, or empty. query and retry need it, and refresh uses
    // it to match a publication.
    val operation = remember(draftKey) { mutableStateOf(original?.text("operation_id").orEmpty()) }
    val status = remember(draftKey) { mutableStateOf(JSONObject()) }
    val loaded = remember(draftKey) { mutableStateOf(false) }
    val loading = remember(draftKey) { mutableStateOf(false) }
    val issue = remember(draftKey) { mutableStateOf("") }
    val preview = remember(draftKey) { mutableStateOf<JSONObject?>(null) }
    val publication = remember(draftKey) { mutableStateOf<JSONObject?>(null) }
    val notFound = remember(draftKey) { mutableStateOf(false) }
    // Unlike the other states, this is remembered without draftKey, so it survives a change of
    // user or space.
    val websiteOpen = remember { mutableStateOf(false) }

    val siteUrl = status.value.text("site_url")
    val siteName = websiteName(siteUrl)
    val bound = status.value.optBoolean("bound")
    // Actions are locked both during app-wide work and while this dialog's own site info request
    // runs.
    val busy = model.busy || loading.value
    val current = model.state.items("memories").firstOrNull { identity(it) == memoryId }
    // The memory list is loaded but no longer contains this memory
    val sourceMissing = model.state.has("memories") && current == null
    // True when the memory in the loaded list has a different revision from the one the caption
    // was based on. Preview and sending stay disabled until the user adopts the latest revision.
    val sourceChanged = current != null && current.optInt("revision") != revision.intValue
    val source = current ?: memory
    val sourceMedia = source.ids("media_ids").toSet()
    // The photos that can still be offered: media items that belong to the current memory and are
    // not in the trash.
    val availableMedia = model.state.items("media").filter {
        identity(it) in sourceMedia && it.text("deleted_at").isBlank()
    }
    // True as soon as one selected id is not in availableMedia. For example, with selection [a, b]
    // and available [a], b is counted as missing.
    val missingMedia = images.value.any { id -> availableMedia.none { identity(it) == id } }
    // Only the user's own memory (or any memory of a personal copy) can be published.
    val own = source.sameId("created_by", model.userId) || model.state.optBoolean("personal_copy")
    // A pending or published publication of this memory replaces the form with its card.
    val compact = publication.value?.let { websitePublicationBlocksNew(it.text("status")) } == true

    // These local shorthands bind the dialog's own state holders to the top-level saveDraft and
    // refresh, so effects and callbacks can call them without any arguments.
    fun saveDraft() = saveDraft(model, key, title, description, occurredOn, images, revision, operation, frozen)

    fun refresh() = refresh(model, memory, loading, issue, status, loaded, operation, publication, frozen, preview, notFound, key, title, description, occurredOn, images, revision)

    // Closing is ignored while the model is busy, so the dialog cannot vanish in the middle of a
    // request. Otherwise the draft is written first and then the caller's close runs.
    fun closeRequest() {
        if (!model.busy) {
            saveDraft()
            close()
        }
    }

    // Runs once per draftKey, which loads site info and reconciles any publication of this memory
    // with the draft.
    LaunchedEffect(draftKey) { refresh() }
    // This acts as a debounce. Each change to a listed field cancels the previous effect during
    // its 350 ms delay, so rapid typing writes the draft once, 350 ms after the last change.
    LaunchedEffect(title.value, description.value, occurredOn.value, images.value, revision.intValue, operation.value, frozen.value) {
        delay(350)
        saveDraft()
    }
    // Back press dismisses only while the model is not busy, and a click outside never dismisses.
    // Both paths go through closeRequest.
    Dialog(onDismissRequest = ::closeRequest, properties = DialogProperties(!model.busy, false, false)) {
        Surface(modifier = Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            WebsitePublishDialogContent(
                model, key, title, description, occurredOn, images, revision, operation, frozen, ::closeRequest, preview,
                locked = busy, connected = bound, own = own, hasRemoteChanges = sourceChanged, unavailable = sourceMissing,
                compact = compact, inputEnabled = !busy && frozen.value == null, errorState = issue, publicationState = publication,
                notFoundState = notFound, loadingState = loading, record = memory, siteInfoState = status, siteInfoLoadedState = loaded,
                context = context, photos = availableMedia, hasMissing = missingMedia, latestRecord = source, siteName = siteName,
                websiteDialogOpenState = websiteOpen, baseUrl = siteUrl
            )
        }
    }
    // The connection dialog opens on top of this one. Connecting or disconnecting, and closing it,
    // both reload site info here, so bound and the publication state catch up.
    if (websiteOpen.value) {
        WebsiteDialog(model, { refresh() }) {
            websiteOpen.value = false
            refresh()
        }
    }
}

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
    submittedBodyState: MutableState<JSONObject?>,
    onClose: () -> Unit,
    previewState: MutableState<JSONObject?>,
    locked: Boolean,
    connected: Boolean,
    own: Boolean,
    hasRemoteChanges: Boolean,
    unavailable: Boolean,
    compact: Boolean,
    inputEnabled: Boolean,
    errorState: MutableState<String>,
    publicationState: MutableState<JSONObject?>,
    notFoundState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    record: JSONObject,
    siteInfoState: MutableState<JSONObject>,
    siteInfoLoadedState: MutableState<Boolean>,
    context: Context,
    photos: List<JSONObject>,
    hasMissing: Boolean,
    latestRecord: JSONObject,
    siteName: String,
    websiteDialogOpenState: MutableState<Boolean>,
    baseUrl: String
) {
    // The column is capped at 750 dp and padded for the keyboard. Only the inner scroll area takes
    // the remaining height, so the header stays visible.
    Column(
        Modifier
            .padding(18.dp)
            .heightIn(max = 750.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null previewState means the edit form is showing; a non-null one means the preview
            // is showing.
            Text(
                if (previewState.value == null) "整理到网站" else "发布前预览",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            // The button writes the draft and then calls onClose, which is the caller's
            // closeRequest. It is enabled only while the model is not busy, so that close goes
            // through.
            TextButton(onClick = {
                saveDraft(model, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, submittedBodyState)
                onClose()
            }, enabled = !model.busy) { Text("返回编辑") }
        }
        // All content below the header scrolls inside this weighted column. Without the weight, a
        // long form would push past the height cap.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
        if (loadingState.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The site card appears only after site info has loaded once. While the space is not
        // connected, the card offers to open WebsiteDialog through websiteDialogOpenState.
        if (siteInfoLoadedState.value) {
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
                        TextButton(onClick = { websiteDialogOpenState.value = true }, enabled = !locked) { Text("连接小窝") }
                    }
                }
            }
        }
        // When site info says the website feature is not enabled, only a notice is added here.
        // canPreview below also stays false in that case.
        if (siteInfoLoadedState.value && !siteInfoState.value.optBoolean("enabled")) {
            MessageText("网站联动暂未开放，可以先保存这份本机草稿。")
        }
        // The current publication is shown whenever one is known. Retry is offered only when the
        // space is connected and the memory belongs to this user. Passing null hides the button in
        // WebsitePublicationCard.
        publicationState.value?.let { publication ->
            WebsitePublicationCard(
                model,
                publication,
                baseUrl,
                locked,
                query = { query(model, operationIdState, errorState, publicationState, submittedBodyState, previewState, notFoundState, draftId, titleState, bodyState, dateState, selectedState, revisionState, record, loadingState, siteInfoState, siteInfoLoadedState) },
                retry = if (connected && own) {
                    { retry(model, operationIdState, errorState, publicationState, submittedBodyState, previewState, notFoundState, draftId, titleState, bodyState, dateState, selectedState, revisionState, record, loadingState, siteInfoState, siteInfoLoadedState) }
                } else null,
                error = { errorState.value = it }
            )
            if (text(publication, "status") == "published") {
                MessageText("需要修改网站原文时，请到网站管理页编辑。这里的经历与网站文章分别保留。")
            }
            // The admin-site button for a cancelled publication appears only when admin_url
            // resolves to a link that websiteLink accepts. The same check runs again inside
            // openWebsite.
            if (text(publication, "status") == "cancelled" && websiteLink(text(siteInfoState.value, "admin_url"), baseUrl) != null) {
                OutlinedButton(onClick = { openAdminSite(model, baseUrl, siteInfoState, errorState) }, modifier = Modifier.fillMaxWidth(), enabled = !locked) { Text("打开网站后台") }
            }
        }
        // A non-null submittedBodyState means a frozen request whose outcome is not yet known. Querying
        // comes first so the same post is not submitted twice.
        if (submittedBodyState.value != null) {
            // The pending-confirmation block stays until acceptResult clears submittedBodyState or
            // the user discards the request.
            Text("上次发布还待确认", style = MaterialTheme.typography.titleMedium)
            MessageText("已保留原来的标题、配文、日期和选图。先核对这一篇的结果，避免重复提交。")
            PrimaryAction("查询发布结果", !locked) {
                query(model, operationIdState, errorState, publicationState, submittedBodyState, previewState, notFoundState, draftId, titleState, bodyState, dateState, selectedState, revisionState, record, loadingState, siteInfoState, siteInfoLoadedState)
            }
            // Resending posts the same frozen body with the same operation_id. It is blocked when
            // the source memory changed or disappeared, because the body was built against the old
            // revision.
            OutlinedButton(
                onClick = { sendFrozen(model, submittedBodyState, errorState, notFoundState, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, publicationState, previewState, record, loadingState, siteInfoState, siteInfoLoadedState) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !locked && connected && own && !hasRemoteChanges && !unavailable
            ) { Text("重新发送") }
            // Discarding is offered only once notFoundState is set. It clears every piece of
            // pending publish state and saves, so the draft no longer carries the old operation.
            if (notFoundState.value) {
                TextButton(onClick = {
                    submittedBodyState.value = null
                    operationIdState.value = ""
                    publicationState.value = null
                    previewState.value = null
                    errorState.value = ""
                    notFoundState.value = false
                    saveDraft(model, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, submittedBodyState)
                }, enabled = !locked) { Text("放弃并重新整理") }
            }
        }
        // A pending or published publication hides both the form and the preview, so a second post
        // for this memory cannot be started from here.
        if (!compact) {
            if (previewState.value == null) {
                // Input is cut at 80 code points on every change, so pasting longer text keeps
                // only the beginning.
                Field(titleState.value, { titleState.value = websiteCharacters(it, 80) }, "网站标题", enabled = inputEnabled)
                // The counter counts code points, matching websiteCharacters. A title of one emoji
                // followed by "abc" has length 5 but shows 4/80.
                Text(
                    "${titleState.value.codePointCount(0, titleState.value.length)}/80",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The picker writes an ISO yyyy-MM-dd string into dateState, which is the form
                // validDate is given when preview is checked.
                TextButton(onClick = { showDatePicker(context, dateState) }, enabled = inputEnabled) {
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
                // A tap replaces the whole selection list. The selection grid itself enforces the
                // limit of 9 photos.
                WebsitePhotoSelection(model, photos, selectedState.value, inputEnabled) { selectedState.value = it }
                if (hasMissing) {
                    MessageText("部分已选照片不在当前经历中，或已移入回收站。")
                    // Keeps only the selected ids that are still among the offered photos, in
                    // their current order. This clears hasMissing on the next composition.
                    TextButton(onClick = {
                        selectedState.value = selectedState.value.filter { id -> photos.any { identity(it) == id } }
                    }, enabled = inputEnabled) { Text("移除失效照片") }
                }
                if (unavailable || !own) {
                    MessageText("这条经历已不可用，或不是当前账号记录的内容，暂时不能发布。")
                }
                if (hasRemoteChanges) {
                    MessageText("App 原记录刚有更新。请先核对，当前网页配文已为你保留。")
                    // Adopting the latest record means accepting its revision and dropping the
                    // selected photos it no longer offers. Any preview is also dropped, because it
                    // was made for the old revision. The caption text is kept as typed.
                    TextButton(onClick = {
                        revisionState.intValue = latestRecord.optInt("revision")
                        selectedState.value = selectedState.value.filter { id -> photos.any { identity(it) == id } }
                        previewState.value = null
                    }, enabled = inputEnabled) { Text("按最新记录继续") }
                }
                // Every condition must hold before a preview may be requested: site info loaded
                // and enabled, space connected, nothing running, the memory owned, present and
                // unchanged, no missing photos, a non-blank title, a valid date, and 1 to 9
                // photos.
                val canPreview = siteInfoLoadedState.value &&
                    siteInfoState.value.optBoolean("enabled") &&
                    connected && !locked && own && !unavailable && !hasRemoteChanges && !hasMissing &&
                    titleState.value.isNotBlank() &&
                    validDate(dateState.value) &&
                    selectedState.value.size in 1..9
                // The preview request sends the current fields. When the response is accepted,
                // previewDraft overwrites them with the server's normalized values.
                PrimaryAction("预览这次发布", canPreview) {
                    previewDraft(record, model, errorState, revisionState, titleState, bodyState, dateState, selectedState, previewState, draftId, operationIdState, submittedBodyState)
                }
            } else {
                // The preview branch shows the fields exactly as the server returned them, because
                // previewDraft copied them into the same states.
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
                    !locked && connected && own && !hasRemoteChanges && !unavailable && !hasMissing
                ) {
                    // Confirming starts a new operation: a fresh id, and a copy of the previewed
                    // request (rebuilt from its JSON text) stamped with that id and
                    // confirm_public. Later changes to previewState do not reach this frozen
                    // request.
                    operationIdState.value = UUID.randomUUID().toString()
                    // The non-null assertion holds here because this branch renders only while
                    // previewState is non-null.
                    submittedBodyState.value = JSONObject(previewState.value!!.toString())
                        .put("operation_id", operationIdState.value)
                        .put("confirm_public", true)
                    // Any earlier publication card is cleared so it cannot be mistaken for the
                    // result of this new operation.
                    publicationState.value = null
                    // The frozen body and the new operation id are written to the draft before the
                    // network call. If the app stops mid-send, reopening the dialog still shows
                    // the pending request instead of allowing a fresh duplicate.
                    saveDraft(model, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, submittedBodyState)
                    sendFrozen(model, submittedBodyState, errorState, notFoundState, draftId, titleState, bodyState, dateState, selectedState, revisionState, operationIdState, publicationState, previewState, record, loadingState, siteInfoState, siteInfoLoadedState)
                }
                // Going back only drops the preview. The fields keep the normalized values the
                // preview wrote into them.
                TextButton(onClick = { previewState.value = null }, enabled = !locked) { Text("返回修改") }
            }
        }
        // errorState collects messages from every action here, including failed site loads and
        // failed link opens.
        if (errorState.value.isNotBlank()) {
            Text(
                errorState.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (!compact) {
            // Reloading the record only touches previewState. The caption fields are left as typed.
            TextButton(onClick = { clearPreviewAndRefresh(model, previewState) }, enabled = !model.busy && !model.loading) {
                Text(if (model.loading) "正在读取原记录…" else "刷新原记录，保留这份配文")
            }
        }
        // Hidden while a load is running. refresh would ignore a second call anyway, because it
        // checks loadingState first.
        if (!loadingState.value) {
            TextButton(onClick = {
                refresh(model, record, loadingState, errorState, siteInfoState, siteInfoLoadedState, operationIdState, publicationState, submittedBodyState, previewState, notFoundState, draftId, titleState, bodyState, dateState, selectedState, revisionState)
            }, enabled = !model.busy) { Text("刷新") }
        }
        }
    }
}

private fun titleOf(state: MutableState<String>): String = state.value

private fun descriptionOf(state: MutableState<String>): String = state.value

private fun occurredOnOf(state: MutableState<String>): String = state.value

private fun mediaIdsOf(state: MutableState<List<String>>): List<String> = state.value

private fun sourceRevisionOf(state: MutableIntState): Int = state.intValue

private fun previewOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun submittedBodyOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun operationIdOf(state: MutableState<String>): String = state.value

private fun publicationOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun listResultOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun messageOf(state: MutableState<String>): String = state.value

private fun isListReady(state: MutableState<Boolean>): Boolean = state.value

private fun setListReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isNotFound(state: MutableState<Boolean>): Boolean = state.value

private fun setNotFound(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setPublication(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setOperationId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubmittedBody(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setPreview(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Builds the draft record from the current state values. The saved draft stores source_revision
 * and submitted_body, which the dialog reads back when it starts.
 */
private fun draft(
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
): JSONObject = json(
    "title" to title.value,
    "description" to description.value,
    "occurred_on" to occurredOn.value,
    "media_ids" to JSONArray(mediaIds.value),
    "source_revision" to sourceRevision.intValue,
    "operation_id" to operationId.value,
    "submitted_body" to submittedBody.value,
)

/**
 * The single write path for the draft. Every caller passes the same draft key, so each save
 * replaces the whole record for this memory.
 */
private fun saveDraft(
    model: AppModel,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
) {
    model.writeDraft(draftKey, draft(title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody))
}

/**
 * Adopts a publication returned by the server as the settled outcome. It takes over the server's
 * operation_id and clears the frozen request, the preview, the not-found flag and the message. The
 * draft is saved only after these changes, so the stored draft no longer carries the old
 * submitted_body.
 */
private fun acceptResult(
    publication: MutableState<JSONObject?>,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
    preview: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    message: MutableState<String>,
    model: AppModel,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    record: JSONObject,
) {
    setPublication(publication, record)
    setOperationId(operationId, record.text("operation_id"))
    setSubmittedBody(submittedBody, null)
    setPreview(preview, null)
    setNotFound(notFound, false)
    setMessage(message, "")
    saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
}

/**
 * Loads site and publication info for one memory. The result decides whether a publication card
 * replaces the form.
 */
private fun refresh(
    model: AppModel,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    siteInfo: MutableState<JSONObject>,
    siteInfoLoaded: MutableState<Boolean>,
    operationId: MutableState<String>,
    publication: MutableState<JSONObject?>,
    submittedBody: MutableState<JSONObject?>,
    preview: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
) {
    // A second call while one load is still running is dropped. This includes the refresh that
    // query, sendFrozen and retry start after a success.
    if (loading.value) return
    loading.value = true
    message.value = ""
    // A null record sends an empty memory_id. On failure, the error text becomes the dialog
    // message and loading is released, so the user can try again.
    model.load(
        "/website?memory_id=${record?.identity().orEmpty()}",
        { loading.value = false; message.value = it },
    ) { result ->
        siteInfo.value = result
        siteInfoLoaded.value = true
        loading.value = false
        val publications = result.items("publications")
        val currentOperation = operationId.value
        // A publication that blocks new ones takes precedence over the one matching the current operation.
        val publicationRecord = publications.firstOrNull { websitePublicationBlocksNew(it.text("status")) }
            ?: publications.firstOrNull {
                it.text("operation_id") == currentOperation && currentOperation.isNotBlank()
            }
        // When nothing matches, the publication state keeps its previous value instead of being
        // cleared.
        if (publicationRecord != null) {
            acceptResult(publication, operationId, submittedBody, preview, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, publicationRecord)
        }
    }
}

/**
 * Asks the server for the outcome of the current operation id. This is how a frozen request of
 * unknown outcome gets settled.
 */
private fun query(
    model: AppModel,
    operationId: MutableState<String>,
    message: MutableState<String>,
    publication: MutableState<JSONObject?>,
    submittedBody: MutableState<JSONObject?>,
    preview: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    siteInfo: MutableState<JSONObject>,
    siteInfoLoaded: MutableState<Boolean>,
) {
    // There is nothing to look up before an operation has been confirmed.
    if (operationId.value.isBlank()) return
    message.value = ""
    // Sends a GET for the publication with an empty body. A found record is adopted through
    // acceptResult, and then site info is reloaded.
    model.websiteAction("/website/publications/${operationId.value}", JSONObject(), "GET") { result, error ->
        if (result != null) {
            acceptResult(publication, operationId, submittedBody, preview, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, result)
            refresh(model, record, loading, message, siteInfo, siteInfoLoaded, operationId, publication, submittedBody, preview, notFound, draftKey, title, description, occurredOn, mediaIds, sourceRevision)
        } else {
            // Only an ApiFailure with status 404 counts as "not found". That flag unlocks
            // discarding the frozen request. Any other failure clears the flag and shows the error
            // message or a generic one.
            notFound.value = error is ApiFailure && error.status == 404
            message.value = if (notFound.value) {
                "服务还没有保存这次发布请求。可以重试原提交，也可以重新预览后再决定。"
            } else {
                error?.message ?: "还没能核对到结果，请稍后重试。"
            }
        }
    }
}

/**
 * Posts the frozen request. Because it carries the same operation_id each time, a repeated send
 * refers to the same publish operation.
 */
private fun sendFrozen(
    model: AppModel,
    submittedBody: MutableState<JSONObject?>,
    message: MutableState<String>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    publication: MutableState<JSONObject?>,
    preview: MutableState<JSONObject?>,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    siteInfo: MutableState<JSONObject>,
    siteInfoLoaded: MutableState<Boolean>,
) {
    // With no frozen request there is nothing to send, so the button and confirm paths become
    // no-ops.
    val frozen = submittedBody.value ?: return
    message.value = ""
    notFound.value = false
    // Saving before the call keeps the draft's frozen body in line with what is about to be sent.
    saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
    // A copy of the frozen body is posted, so the request does not share the object held in
    // submittedBody.
    model.websiteAction("/website/publications", JSONObject(frozen.toString())) { result, error ->
        if (result != null) {
            acceptResult(publication, operationId, submittedBody, preview, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, result)
            refresh(model, record, loading, message, siteInfo, siteInfoLoaded, operationId, publication, submittedBody, preview, notFound, draftKey, title, description, occurredOn, mediaIds, sourceRevision)
        } else {
            // On failure the frozen body is kept and saved again, and the message says it was
            // kept. The UI then shows the pending block, where the user must query or resend by
            // hand.
            message.value = (error?.message ?: "暂未收到发布结果。") + "\n原提交已保留，请先核对结果；不会自动再发一篇。"
            saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
        }
    }
}

/**
 * Asks the server to continue the pending publication of the current operation id, then adopts the
 * returned record and reloads site info.
 */
private fun retry(
    model: AppModel,
    operationId: MutableState<String>,
    message: MutableState<String>,
    publication: MutableState<JSONObject?>,
    submittedBody: MutableState<JSONObject?>,
    preview: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    siteInfo: MutableState<JSONObject>,
    siteInfoLoaded: MutableState<Boolean>,
) {
    if (operationId.value.isBlank()) return
    message.value = ""
    // Called with only a path. The request method and body are whatever websiteAction uses by
    // default.
    model.websiteAction("/website/publications/${operationId.value}/retry") { result, error ->
        if (result != null) {
            acceptResult(publication, operationId, submittedBody, preview, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, result)
            refresh(model, record, loading, message, siteInfo, siteInfoLoaded, operationId, publication, submittedBody, preview, notFound, draftKey, title, description, occurredOn, mediaIds, sourceRevision)
        } else {
            message.value = error?.message ?: "重试结果待确认，请稍后核对。"
        }
    }
}

private fun guardedSaveThenInvoke(
    model: AppModel,
    action: () -> Unit,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
) {
    if (model.busy) return
    saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
    action()
}

// Top-level helpers of the website publish dialog: the save-and-close action, the admin site
// opener, the date picker, the preview request and its result handling, and the preview reset.
private fun saveDraftAndInvoke(
    model: AppModel,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
    onDone: () -> Unit
) {
    saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
    onDone()
}

private fun websiteOf(state: MutableState<JSONObject>): JSONObject = state.value

/** Opens the site's admin URL; failures are reported through the status state. */
private fun openAdminSite(
    model: AppModel,
    siteUrl: String,
    siteInfo: MutableState<JSONObject>,
    message: MutableState<String>
) = openWebsite(model, text(websiteOf(siteInfo), "admin_url"), siteUrl) { message.value = it }

/** Shows a date picker seeded with the current date value, falling back to today. */
private fun ColumnScope.showDatePicker(context: Context, occurredOn: MutableState<String>) {
    // A date that does not parse, including an empty one, seeds the picker with today() instead of
    // failing.
    val initial = runCatching { LocalDate.parse(occurredOn.value) }.getOrElse { today() }
    // DatePickerDialog months run from 0 to 11 while LocalDate months run from 1 to 12, hence the
    // +1 in the callback and the -1 for the initial month. For example, picked month index 2
    // becomes month 3.
    DatePickerDialog(
        context,
        { _, year, month, day -> occurredOn.value = LocalDate.of(year, month + 1, day).toString() },
        initial.year,
        initial.monthValue - 1,
        initial.dayOfMonth
    ).show()
}

/** Requests a publication preview; a preview that matches the request is adopted and saved as the draft. */
private fun previewDraft(
    memory: JSONObject,
    model: AppModel,
    message: MutableState<String>,
    sourceRevision: MutableIntState,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    preview: MutableState<JSONObject?>,
    draftKey: String,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>
) {
    message.value = ""
    // Media ids are sent as numbers. An id that does not parse is dropped, so ["12", "x", "7"]
    // becomes [12, 7].
    val permitted = mediaIdsOf(mediaIds).mapNotNull { it.toLongOrNull() }
    val requestBody = json(
        "memory_id" to memory.optLong("id"),
        "source_revision" to sourceRevisionOf(sourceRevision),
        "title" to titleOf(title).trim(),
        "description" to descriptionOf(description).trim(),
        "occurred_on" to occurredOnOf(occurredOn),
        "media_ids" to JSONArray(permitted)
    )
    // The callback may get a response, a failure, or neither usable. The checks below treat
    // anything incomplete as a failed preview.
    model.websiteAction("/website/publications/preview", requestBody) { response, failure ->
        val previewMedia = response?.let { ids(it, "media_ids") }.orEmpty()
        // A response is accepted only when it is complete and matches the request: a fingerprint,
        // the same memory and revision, a title, a valid date, 1 to 9 photos, and only photos that
        // were asked for.
        if (response == null || text(response, "preview_fingerprint").isBlank()
            || text(response, "memory_id") != identity(memory)
            || response.optInt("source_revision") != requestBody.optInt("source_revision")
            || text(response, "title").isBlank()
            || !validDate(text(response, "occurred_on"))
            || previewMedia.size !in 1..9
            || !previewMedia.all { it in ids(requestBody, "media_ids") }
        ) {
            message.value = failure?.message ?: "预览信息不完整，请重试。"
            // For 403, 404 and 409 the app data is reloaded, because these statuses are taken to
            // mean the memory, its photos or its revision differ from what the app shows.
            if (failure is ApiFailure && failure.status in listOf(403, 404, 409)) model.refresh(true)
            return@websiteAction
        }
        // The server's values replace the typed fields, so the preview, the later frozen body and
        // the saved draft all agree with what the server will publish.
        title.value = text(response, "title")
        description.value = text(response, "description")
        occurredOn.value = text(response, "occurred_on")
        mediaIds.value = ids(response, "media_ids")
        sourceRevision.value = response.optInt("source_revision")
        preview.value = response
        saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
    }
}

/** Clears the stored preview and refreshes the model. */
private fun clearPreviewAndRefresh(model: AppModel, preview: MutableState<JSONObject?>) {
    preview.value = null
    model.refresh()
}

// Photo selection grid: lays photos out in rows of three and marks the selected ones
// with their position in the selection.
@Composable
private fun WebsitePhotoSelection(
    model: AppModel,
    photos: List<JSONObject>,
    selected: List<String>,
    enabled: Boolean,
    change: (List<String>) -> Unit
) {
    // Each chunk of three photos becomes one row of equal-weight square tiles.
    photos.chunked(3).forEach { row ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { photo ->
                val id = identity(photo)
                // The position in the selection list is also the order of the photos. -1 means not
                // selected.
                val index = selected.indexOf(id)
                // At most 9 photos can be selected; selected ones stay clickable to deselect them.
                val live = enabled && (index >= 0 || selected.size < 9)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(MaterialTheme.shapes.medium)
                        .clickable(enabled = live) {
                            // Deselecting removes by position. Selecting appends at the end, so
                            // the badge numbers follow the order of taps.
                            change(
                                if (index >= 0) selected.filterIndexed { i, _ -> i != index }
                                else selected + identity(photo)
                            )
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    PrivatePhoto(model, photo, true, Modifier.fillMaxSize())
                    Surface(
                        modifier = Modifier.align(Alignment.TopEnd)
                            .padding(5.dp)
                            .size(26.dp),
                        shape = MaterialTheme.shapes.extraLarge,
                        color = if (index >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The badge shows the 1-based position. For example, with selection
                            // [b, a], photo a shows 2. Unselected tiles show an empty badge.
                            Text(
                                if (index >= 0) (index + 1).toString() else "",
                                color = if (index >= 0) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
            // A short last row is padded so its tiles keep the width of full rows. Seven photos
            // give rows of 3, 3 and 1, and the last row gets 2 spacers.
            repeat(3 - row.size) {
                Spacer(Modifier.weight(1f).aspectRatio(1f))
            }
        }
    }
}

@Composable
private fun WebsitePhotoPreview(model: AppModel, photos: List<JSONObject>, selected: List<String>) {
    // A single photo spans the full width. Any other count uses rows of three.
    val slots = if (selected.size == 1) 1 else 3
    selected.chunked(slots).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            row.forEach { id ->
                val photo = photos.firstOrNull { identity(it) == id }
                // A selected id with no matching photo gets a placeholder tile, so the grid
                // positions still line up with the selection.
                if (photo == null) Box(Modifier.weight(1f).aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceContainer), contentAlignment = Alignment.Center) { Text("照片不可用") }
                else PrivatePhoto(model, photo, true, Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.medium))
            }
            // Pad an incomplete row with empty cells so the tiles keep the same size
            if (selected.size != 1) repeat(slots - row.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
        }
    }
}

// Removes the photo when it is already selected (index >= 0), otherwise adds it
private fun toggleSelectedPhoto(setSelected: (List<String>) -> Unit, index: Int, current: List<String>, photo: JSONObject) =
    setSelected(if (index >= 0) current - identity(photo) else current + identity(photo))

/**
 * Opens a site page in a browser after validating it with websiteLink. Every failure reaches the
 * caller as a message through failed, never as an exception.
 */
fun openWebsite(
    model: AppModel,
    url: String,
    siteUrl: String,
    failed: (String) -> Unit,
) {
    // A blank, malformed or disallowed link stops here and is reported, before any intent is
    // built.
    val destination = websiteLink(url, siteUrl)
    if (destination == null) {
        failed("网站链接暂不可用，请刷新连接信息后重试。")
        return
    }
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. runCatching turns
        // a missing browser or any other launch error into the failure message.
        model.context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(destination),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure {
        failed("暂时无法打开浏览器，请稍后重试。")
    }
}

/**
 * Shows one publication with its status, messages and date, plus the actions the caller provides.
 * Query is always shown. Retry and view-record appear only when their callbacks are non-null, and
 * retry only while the status is pending.
 */
@Composable
fun WebsitePublicationCard(
    model: AppModel,
    publication: JSONObject,
    siteUrl: String,
    busy: Boolean,
    query: () -> Unit,
    retry: (() -> Unit)? = null,
    openRecord: (() -> Unit)? = null,
    error: (String) -> Unit,
) {
    val status = publication.text("status")
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text(
                publication.text("title").ifBlank { "这次照片回忆" },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                status.websitePublicationLabel(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // For a cancelled publication a fixed warning is shown even when the server sent a
            // message. Otherwise the server's message wins, and a status-based default is used
            // only when it is blank.
            MessageText(
                if (status == "cancelled") {
                    "任务已停止，网站可能已收到这篇回忆，请到网站核对。"
                } else {
                    publication.text("message").ifBlank {
                        when (status) {
                            "pending" -> "网站可能已收到内容，先核对结果。重试会继续同一次发布。"
                            "removed" -> "原文已在网站移除，这次发布不会重新创建。"
                            "published" -> "已成为网站里的一篇照片回忆。"
                            else -> "请核对状态后再继续。"
                        }
                    }
                },
            )
            if (publication.optBoolean("source_changed")) {
                MessageText("App 原记录已变化。网站原文不会跟着自动修改。")
            }
            if (publication.optBoolean("website_changed")) {
                MessageText("网站原文已有修改，请打开原文查看。")
            }
            // published_at is formatted when it is an ISO instant and shown unchanged otherwise.
            publication.text("published_at")
                .takeIf { it.isNotBlank() }
                ?.let {
                    Text(
                        it.websitePublicationDate(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                val articleUrl = publication.text("article_url")
                // The article button needs both the published status and an article link that
                // websiteLink accepts against the site address.
                if (status == "published" && websiteLink(articleUrl, siteUrl) != null) {
                    OutlinedButton(
                        onClick = { openWebsite(model, articleUrl, siteUrl, error) },
                        enabled = !busy,
                    ) {
                        Text("打开网站原文")
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    TextButton(
                        onClick = query,
                        enabled = !busy,
                    ) {
                        Text("查询结果")
                    }
                    // With source_changed set, the same retry call is labelled as checking and
                    // ending the request instead of retrying.
                    if (status == "pending" && retry != null) {
                        TextButton(
                            onClick = retry,
                            enabled = !busy,
                        ) {
                            Text(
                                if (publication.optBoolean("source_changed")) {
                                    "核对并结束这次请求"
                                } else {
                                    "核对并重试"
                                },
                            )
                        }
                    }
                    if (openRecord != null) {
                        TextButton(
                            onClick = openRecord,
                            enabled = !busy,
                        ) {
                            Text("查看记录")
                        }
                    }
                }
            }
        }
    }

/**
 * The link to open for [url], resolved against the site's address. Null when it is blank, can't
 * be parsed, or is not a web link the app may open: https, or http to this machine in a debug
 * build (as ApiClient.validateServer allows), without an account part.
 */
fun websiteLink(url: String, siteUrl: String): String? = runCatching {
    // A relative url is resolved against the site address, while an absolute url replaces it. A
    // malformed URI throws, and runCatching turns that into null.
    val link = if (siteUrl.isBlank()) URI(url.trim()) else URI(siteUrl.trim()).resolve(url.trim())
    // Plain http is allowed only in a debug build and only for localhost or 127.0.0.1.
    val local = BuildConfig.DEBUG && link.scheme == "http" && link.host in setOf("localhost", "127.0.0.1")
    // A blank url gives null even though resolving it against the site address would succeed. A
    // missing host or any user-info part in the link also gives null.
    link.takeIf { url.isNotBlank() && (it.scheme == "https" || local) && !it.host.isNullOrBlank() && it.userInfo == null }?.toString()
}.getOrNull()

/** What the site is called on screen: a site on this machine or on a preview host is the preview site. */
fun websiteName(siteUrl: String): String {
    // A site address that cannot be parsed, or has no host, counts as the regular site rather than
    // the preview site.
    val host = runCatching { URI(siteUrl.trim()).host }.getOrNull().orEmpty()
    return if (host in setOf("localhost", "127.0.0.1") || host.startsWith("preview.")) "预览网站" else "恋爱网站"
}

/**
 * The explicit JVM name is needed because the extension and websiteName(String) above would
 * otherwise compile to the same static method signature.
 */
@JvmName("websiteNameOf")
fun String.websiteName(): String = websiteName(this)

/**
 * The binding outcome as the bind and unbind handlers in WebsiteDialog see it, derived from the
 * bound and binding_pending flags.
 */
enum class WebsiteBindingState { CONNECTED, PENDING, DISCONNECTED }

/** A bound site counts as connected even while a binding is still marked pending. */
fun websiteBindingState(bound: Boolean, pending: Boolean): WebsiteBindingState = when {
    bound -> WebsiteBindingState.CONNECTED
    pending -> WebsiteBindingState.PENDING
    else -> WebsiteBindingState.DISCONNECTED
}

/**
 * Any status other than the four known ones gets the generic "needs checking" label.
 */
fun String.websitePublicationLabel(): String = when (this) {
    "pending" -> "等待网站确认"
    "published" -> "已发布到网站"
    "removed" -> "已从网站移除"
    "cancelled" -> "已停止发布"
    else -> "状态待核对"
}

/** An ISO instant shown as Beijing time, "发布于 yyyy-MM-dd HH:mm"; anything else as it came. */
fun String.websitePublicationDate(): String = runCatching {
    "发布于 " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.parse(this).atZone(ZoneId.of("Asia/Shanghai")))
}.getOrDefault(this)

/** At most [max] code points of [text], so an emoji is never cut in half. */
fun websiteCharacters(text: String, max: Int): String =
    if (text.codePointCount(0, text.length) <= max) text else text.substring(0, text.offsetByCodePoints(0, max))

/** A publication that is still being delivered, or already on the site, stands for this memory. */
fun websitePublicationBlocksNew(status: String): Boolean = status == "pending" || status == "published"

/**
 * Manages the connection between this space and the website and lists every publication. State is
 * keyed by user and space, and it loads when first shown. connectionChanged is called after a
 * successful bind or unbind, so a caller such as the publish dialog can reload.
 */
@Composable
fun WebsiteDialog(
    model: AppModel,
    connectionChanged: () -> Unit = {},
    close: () -> Unit,
) {
    // Changing the user or the space resets the loaded info, messages and typed code. The unbind
    // confirmation and the open record detail are not keyed this way.
    val sessionKey = "${model.userId}:${model.state.obj("space").identity()}"
    val info = remember(sessionKey) { mutableStateOf(JSONObject()) }
    val loaded = remember(sessionKey) { mutableStateOf(false) }
    val loading = remember(sessionKey) { mutableStateOf(false) }
    val error = remember(sessionKey) { mutableStateOf("") }
    val notice = remember(sessionKey) { mutableStateOf("") }
    val code = remember(sessionKey) { mutableStateOf("") }
    val confirmUnbind = remember { mutableStateOf(false) }
    val recordDetail = remember { mutableStateOf<JSONObject?>(null) }

    val siteUrl = info.value.text("site_url")
    val siteName = siteUrl.websiteName()
    val connected = info.value.optBoolean("bound")
    val connectionPending = info.value.optBoolean("binding_pending")
    val synchronizationEnabled = info.value.optBoolean("enabled")
    // Controls that start requests are disabled during app-wide work and while a load from this
    // dialog is running.
    val working = model.busy || loading.value

    // Loads the connection info once per session key. Later reloads come from the buttons and from
    // the failure paths of bind and unbind.
    LaunchedEffect(sessionKey) {
        refresh(model, loading, error, notice, info, loaded)
    }

    Dialog(
        onDismissRequest = { if (!model.busy) close() },
        properties = DialogProperties(
            dismissOnBackPress = !model.busy,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .heightIn(max = 740.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "我们的恋爱网站",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    TextButton(
                        onClick = close,
                        enabled = !model.busy,
                        content = ComposableSingletonsWebsiteDialog.closeText,
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("把喜欢的片段，留给回望。", style = MaterialTheme.typography.titleMedium)

                    if (loading.value) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }

                    // The open-site button appears only when the site address itself passes
                    // websiteLink.
                    if (websiteLink(siteUrl, siteUrl) != null) {
                        PrimaryAction(
                            "打开$siteName",
                            !model.busy,
                        ) {
                            openWebsite(model, siteUrl, siteUrl) { error.value = it }
                        }
                        if (siteName == "预览网站") {
                            MessageText("当前连接预览网站，这里发布的内容会展示在预览站。")
                        }
                    }

                    when {
                        // The branches are checked in order. A disabled feature shows only a
                        // notice, even when the space is connected, and the bind form appears only
                        // once info is loaded, enabled and not connected.
                        loaded.value && !synchronizationEnabled -> {
                            MessageText("网站联动还在准备中。你仍可以先打开网站看看，稍后刷新连接状态。")
                        }

                        loaded.value && connected -> {
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.surfaceContainer,
                            ) {
                                Text(
                                    "当前小窝已连接。只有你确认发布的内容才会发送到网站。",
                                    modifier = Modifier.padding(16.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                val adminUrl = info.value.text("admin_url")
                                TextButton(
                                    onClick = {
                                        openWebsite(model, adminUrl, siteUrl) { error.value = it }
                                    },
                                    enabled = !working && websiteLink(adminUrl, siteUrl) != null,
                                    content = ComposableSingletonsWebsiteDialog.manageWebsiteText,
                                )
                                TextButton(
                                    onClick = {
                                        confirmUnbind.value = true
                                    },
                                    enabled = !working,
                                    content = ComposableSingletonsWebsiteDialog.disconnectText,
                                )
                            }
                        }

                        // The bind form. While a binding is pending, opening the admin page is
                        // disabled and the primary button retries with the code still in the
                        // field.
                        loaded.value -> {
                            Text("连接这个小窝", style = MaterialTheme.typography.titleMedium)
                            MessageText(
                                if (connectionPending) {
                                    "上次连接的结果还待确认。可以用原连接码重试；若原码已不在手边，先取消这次连接，再获取新码。"
                                } else {
                                    "先到网站管理页登录并生成连接码，再回来粘贴。连接码 10 分钟内有效，只需连接一次。"
                                },
                            )

                            val adminUrl = info.value.text("admin_url")
                            OutlinedButton(
                                onClick = {
                                    openWebsite(model, adminUrl, siteUrl) { error.value = it }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !working && !connectionPending && websiteLink(adminUrl, siteUrl) != null,
                            ) {
                                Text("打开网站获取连接码")
                            }

                            // Input is capped at 100 characters, and each edit clears the previous
                            // error.
                            OutlinedTextField(
                                value = code.value,
                                onValueChange = {
                                    code.value = it.take(100)
                                    error.value = ""
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !working,
                                textStyle = MaterialTheme.typography.bodyMedium.copy(
                                    fontFamily = FontFamily.Monospace,
                                ),
                                label = { Text("粘贴连接码") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                                singleLine = true,
                            )

                            // The connect button is enabled only for exactly 32 hex digits after
                            // trimming.
                            val validCode = Regex("[a-fA-F0-9]{32}") matches code.value.trim()
                            PrimaryAction(
                                if (connectionPending) "重试这次连接" else "连接当前小窝",
                                !working && validCode,
                            ) {
                                error.value = ""
                                notice.value = ""
                                // The bind response is a full connection snapshot and replaces
                                // info. The code is cleared only on CONNECTED. A pending result
                                // keeps it so the same code can be retried.
                                model.websiteAction(
                                    "/website/bind",
                                    json("code" to code.value.trim()),
                                ) { snapshot, failure ->
                                    if (snapshot != null) {
                                        info.value = snapshot
                                        when (
                                            websiteBindingState(
                                                snapshot.optBoolean("bound"),
                                                snapshot.optBoolean("binding_pending"),
                                            )
                                        ) {
                                            WebsiteBindingState.CONNECTED -> {
                                                code.value = ""
                                                notice.value = "当前小窝已连接。只有你确认发布的内容才会发送到网站。"
                                                connectionChanged()
                                            }

                                            WebsiteBindingState.PENDING -> {
                                                notice.value = snapshot.text("message").ifBlank {
                                                    "连接结果还待确认，请保留原连接码再试一次。"
                                                }
                                            }

                                            WebsiteBindingState.DISCONNECTED -> {
                                                error.value = snapshot.text("message").ifBlank {
                                                    "这次没有连接成功，请核对连接码或重新获取。"
                                                }
                                            }
                                        }
                                    } else {
                                        // When the result is unknown, the error stays and info is
                                        // reloaded with unknownResult set, so the reload does not
                                        // wipe the explanation.
                                        error.value = failure?.message ?: "连接结果暂未确认，可保留这个连接码再试一次。"
                                        refresh(
                                            model,
                                            loading,
                                            error,
                                            notice,
                                            info,
                                            loaded,
                                            true,
                                        )
                                    }
                                }
                            }
                            // Cancelling a pending binding goes through the same confirmation and
                            // unbind call as disconnecting. Only the wording changes.
                            if (connectionPending) {
                                TextButton(
                                    onClick = { confirmUnbind.value = true },
                                    enabled = !working,
                                ) {
                                    Text("取消本次连接")
                                }
                            }
                            MessageText("连接仅用于你主动发布的照片回忆，App 的账号、私密记录和网站登录仍各自保留。")
                        }
                    }

                    if (loaded.value) {
                        HorizontalDivider()
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "发布记录",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            TextButton(
                                onClick = {
                                    refresh(model, loading, error, notice, info, loaded)
                                },
                                enabled = !working,
                                content = ComposableSingletonsWebsiteDialog.refreshText,
                            )
                        }

                        // Every publication of the space is listed. The matching memory is looked
                        // up in the app's loaded memories and may be absent.
                        val publications = info.value.items("publications")
                        if (publications.isEmpty()) {
                            MessageText("还没有发布过。从自己的一条经历中选择「整理到恋爱网站」即可开始。")
                        }

                        publications.forEach { publication ->
                            val memory = model.state
                                .items("memories")
                                .find { it.identity() == publication.text("memory_id") }
                            // For each card, query and retry patch this publication into info and
                            // then reload it. Retry needs a connected space and a memory created
                            // by this user. The view action appears only when the memory is
                            // present locally.
                            WebsitePublicationCard(
                                model = model,
                                publication = publication,
                                siteUrl = siteUrl,
                                busy = working,
                                query = {
                                    error.value = ""
                                    model.websiteAction(
                                        "/website/publications/${publication.text("operation_id")}",
                                        method = "GET",
                                    ) { result, failure ->
                                        if (result != null) {
                                            updatePublication(info, result)
                                            refresh(model, loading, error, notice, info, loaded)
                                        } else {
                                            error.value = failure?.message ?: ""
                                        }
                                    }
                                },
                                retry = if (
                                    connected &&
                                    memory != null &&
                                    memory.sameId("created_by", model.userId)
                                ) {
                                    {
                                    error.value = ""
                                    model.websiteAction(
                                        "/website/publications/${publication.text("operation_id")}/retry",
                                    ) { result, failure ->
                                            if (result != null) {
                                                updatePublication(info, result)
                                                refresh(model, loading, error, notice, info, loaded)
                                            } else {
                                                error.value = failure?.message ?: ""
                                            }
                                    }
                                }
                            } else {
                                null
                            },
                                openRecord = memory?.let { { recordDetail.value = it } },
                            ) { error.value = it }
                        }
                    }

                    if (notice.value.isNotBlank()) {
                        MessageText(notice.value)
                    }
                    if (error.value.isNotBlank()) {
                        Text(
                            error.value,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // When no info has loaded and nothing is loading, for example after a failed
                    // first load, this button is the way to try again.
                    if (!loaded.value && !loading.value) {
                        OutlinedButton(
                            onClick = {
                                refresh(model, loading, error, notice, info, loaded)
                            },
                            enabled = !model.busy,
                        ) {
                            Text("刷新连接信息")
                        }
                    }

                }
            }
        }
    }

    // The confirm button sends the unbind request. The confirmation closes when the response
    // arrives, not when the button is tapped, and it cannot be dismissed while the model is busy.
    if (confirmUnbind.value) {
        AlertDialog(
            onDismissRequest = {
                if (!model.busy) {
                    confirmUnbind.value = false
                }
            },
            title = {
                Text(
                    if (connectionPending && !connected) {
                        "取消这次连接？"
                    } else {
                        "断开网站连接？"
                    },
                )
            },
            text = {
                Text(
                    if (connectionPending && !connected) {
                        "这次连接会在 App 中撤销，并尝试通知网站。之后可以重新获取连接码，再连接这个小窝。"
                    } else {
                        "之后的发布会停止，尚未完成的发布不会继续发送。网站上已经发布的内容会保留，可以前往网站管理。"
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.websiteAction("/website/unbind") { snapshot, failure ->
                            confirmUnbind.value = false
                            // The snapshot replaces info in every case. Only a DISCONNECTED state
                            // clears the code, shows the notice and calls connectionChanged. Any
                            // other state shows the server message or a default error.
                            if (snapshot != null) {
                                info.value = snapshot
                                error.value = ""
                                if (
                                    websiteBindingState(
                                        snapshot.optBoolean("bound"),
                                        snapshot.optBoolean("binding_pending"),
                                    ) == WebsiteBindingState.DISCONNECTED
                                ) {
                                    code.value = ""
                                    notice.value = snapshot.text("message").ifBlank {
                                        "已断开网站连接。网站中已经发布的内容仍然保留。"
                                    }
                                    connectionChanged()
                                } else {
                                    error.value = snapshot.text("message").ifBlank {
                                        "断开结果还待核对，请刷新连接状态。"
                                    }
                                }
                            } else {
                                // A failed unbind keeps its error and reloads with unknownResult,
                                // so the error stays visible.
                                error.value = failure?.message ?: "断开结果待核对，请刷新连接状态。"
                                refresh(
                                    model,
                                    loading,
                                    error,
                                    notice,
                                    info,
                                    loaded,
                                    true,
                                )
                            }
                        }
                    },
                    enabled = !model.busy,
                ) {
                    Text(
                        if (model.busy) {
                            "正在处理…"
                        } else if (connectionPending && !connected) {
                            "取消这次连接"
                        } else {
                            "断开连接"
                        },
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmUnbind.value = false },
                    enabled = !model.busy,
                ) {
                    Text("先不断开")
                }
            },
        )
    }

    recordDetail.value?.let { memory ->
        MemoryDetail(model, memory, { recordDetail.value = null })
    }
}

/**
 * Reloads the connection info for WebsiteDialog. It shares the guard of the publish dialog's
 * refresh, but takes no memory id and never touches publication state.
 */
private fun refresh(
    model: AppModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    info: MutableState<JSONObject>,
    loaded: MutableState<Boolean>,
    unknownResult: Boolean = false,
) {
    // A reload already in progress makes this call a no-op, so its messages are not cleared
    // either.
    if (loading.value) {
        return
    }

    loading.value = true
    // An unconfirmed result keeps the messages that explain it.
    if (!unknownResult) {
        error.value = ""
        notice.value = ""
    }
    // On failure only loading and error change. The last info and the loaded flag stay as they
    // were.
    model.load(
        "/website",
        onFailure = {
            loading.value = false
            error.value = it
        },
    ) { snapshot ->
        info.value = snapshot
        loaded.value = true
        loading.value = false
    }
}

/**
 * Replaces the listed publication that has the same operation_id with a fresh record. If none
 * matches, the list stays the same.
 */
private fun updatePublication(
    info: MutableState<JSONObject>,
    publication: JSONObject,
) {
    val operation = publication.text("operation_id")
    val updated = info.value.items("publications").map {
        if (it.text("operation_id") == operation) publication else it
    }
    // A new JSONObject is assigned instead of editing the old one, because JSONObject compares by
    // identity. An in-place edit would leave the state's value unchanged, so no recomposition
    // would follow.
    info.value = JSONObject(info.value.toString())
        .put("publications", JSONArray(updated))
}
