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

@Composable
fun WebsitePublishDialog(
    model: AppModel,
    memory: JSONObject,
    close: () -> Unit
) {
    val context = LocalContext.current
    val memoryId = identity(memory)
    val key = "website:memory:$memoryId"
    // Includes the user and space, so switching either gives a different draftKey and every
    // remember(draftKey) state below starts over from that draft.
    val draftKey = "${model.userId}:${identity(model.state.obj("space"))}:$key"
    val original = remember(draftKey) { model.readDraft(key) }
    val title = remember(draftKey) { mutableStateOf(original?.let { it.text("title") } ?: websiteCharacters(memory.text("title"), 80)) }
    val content = remember(draftKey) { mutableStateOf(original?.let { it.text("description") } ?: websiteCharacters(memory.text("completion_note"), 1500)) }
    val share = remember(draftKey) { mutableStateOf(original?.let { it.text("occurred_on") } ?: memory.text("occurred_on")) }
    // Without a draft, duplicates are removed and at most nine images are taken; a draft's list is
    // used as stored.
    val images = remember(draftKey) { mutableStateOf(original?.let { it.ids("media_ids") } ?: memory.ids("media_ids").distinct().take(9)) }
    // Revision the fields were taken from; it is compared with the live memory to detect changes.
    val revision = remember(draftKey) { mutableIntStateOf(original?.optInt("source_revision", memory.optInt("revision")) ?: memory.optInt("revision")) }
    val delivery = remember(draftKey) { mutableStateOf<JSONObject?>(null) }
    val frozen = remember(draftKey) { mutableStateOf(original?.optJSONObject("submitted_body")) }
    val operation = remember(draftKey) { mutableStateOf(original?.text("operation_id").orEmpty()) }
    val targetValue = remember(draftKey) { mutableStateOf<JSONObject?>(null) }
    val status = remember(draftKey) { mutableStateOf(JSONObject()) }
    val loaded = remember(draftKey) { mutableStateOf(false) }
    val loading = remember(draftKey) { mutableStateOf(false) }
    val issue = remember(draftKey) { mutableStateOf("") }
    val uncertain = remember(draftKey) { mutableStateOf(false) }
    val websiteOpen = remember { mutableStateOf(false) }

    val siteUrl = status.value.text("site_url")
    val siteName = websiteName(siteUrl)
    val bound = status.value.optBoolean("bound")
    val busy = model.busy || loading.value
    val current = model.state.items("memories").firstOrNull { identity(it) == memoryId }
    // The memory list is loaded but no longer contains this memory
    val sourceMissing = model.state.has("memories") && current == null
    val sourceChanged = current != null && current.optInt("revision") != revision.intValue
    val source = current ?: memory
    val sourceMedia = source.ids("media_ids").toSet()
    val availableMedia = model.state.items("media").filter {
        identity(it) in sourceMedia && it.text("deleted_at").isBlank()
    }
    // True when any selected image is no longer in the source memory or has been deleted. An empty
    // selection is never missing.
    val missingMedia = images.value.any { id -> availableMedia.none { identity(it) == id } }

    fun saveDraft() {
        model.saveDraft(key, JSONObject().apply {
            put("type", "website_publication")
            put("title", title.value)
            put("description", content.value)
            put("occurred_on", share.value)
            put("media_ids", JSONArray(images.value))
            put("source_revision", revision.intValue)
            put("operation_id", operation.value)
            put("submitted_body", frozen.value ?: JSONObject.NULL)
        })
    }

    fun refresh() {
        loading.value = true
        issue.value = ""
        model.request("站点状态", Method.GET, "/api/v1/space/website", null) {
            r -> r.onFailure {
                loading.value = false
                loaded.value = false
                issue.value = if (it.safe()) it.message.orEmpty() else "网络中断，请重新连接后再尝试。"
            }.onSuccess { result ->
                model.request("发布状态", Method.GET, "/api/v1/space/website/publications/page?limit=20", null) { response ->
                    loading.value = false
                    response.onFailure {
                        loaded.value = false
                        issue.value = if (it.safe()) it.message.orEmpty() else "网络中断，请重新连接后再尝试。"
                    }.onSuccess { page ->
                        status.value = result
                        loaded.value = true
                        // A publication that still blocks new ones replaces the local fields with
                        // what was actually submitted. Its media list is applied only when
                        // non-empty.
                        val active = page.items("items").firstOrNull { websitePublicationBlocksNew(it.text("status")) }
                        if (active != null) {
                            frozen.value = active.optJSONObject("submitted_body") ?: frozen.value
                            operation.value = active.text("operation_id").ifBlank { operation.value }
                            title.value = active.text("title")
                            content.value = active.text("description")
                            share.value = active.text("occurred_on")
                            val revised = active.ids("media_ids")
                            if (revised.isNotEmpty()) images.value = revised
                        }
                    }
                }
            }
        }
    }

    fun submit() {
        val source = model.state.items("memories").firstOrNull { identity(it) == memoryId } ?: memory
        // Visibility is preserved once a body has been frozen or a target is set.
        val preserve = frozen.value != null || targetValue.value != null
        val body = websitePublicationBody(
            title = title.value,
            description = content.value,
            occurredOn = share.value,
            mediaIds = images.value,
            sourceMemoryId = memoryId,
            sourceRevision = source.optInt("revision", revision.intValue),
            audience = source,
            permittedMediaIds = model.state.items("media").filter {
                // Only media that is not deleted and is public, by flag or by visibility, may be
                // published.
                it.text("deleted_at").isBlank() && (it.bool("is_public") || it.text("visibility") == "public")
            }.map { identity(it) }.toSet(),
            preserveVisibility = preserve
        ) ?: return
        // Generated once and kept in the draft, so every resend of this publication carries the
        // same operation id.
        if (operation.value.isBlank()) operation.value = UUID.randomUUID().toString()
        // The body is frozen on the first attempt, so later retries resend exactly this body even
        // if the fields change afterwards.
        if (frozen.value == null) frozen.value = body
        model.request(
            "作品发布",
            Method.POST,
            "/api/v1/space/website/publications",
            JSONObject(frozen.value.toString()),
            operation.value
        ) {
            it.onSuccess {
                uncertain.value = false
                // The draft is cleared only after a confirmed success.
                model.clearDraft(key)
                refresh()
            }.onFailure { error ->
                uncertain.value = error.unclear()
                if (!error.unclear()) model.error = if (error.safe()) error.message.orEmpty() else "作品发布失败，请稍后再试。"
                refresh()
            }
        }
    }

    fun closeRequest() {
        // Ignored while a request is running; otherwise the draft is saved before the dialog goes
        // away.
        if (!model.busy) {
            saveDraft()
            close()
        }
    }

    LaunchedEffect(draftKey) { refresh() }
    // Debounced draft save: any change to these keys cancels the pending delay and restarts it, so
    // the draft is written only after 350 ms without edits.
    LaunchedEffect(title.value, content.value, share.value, images.value, revision.intValue, operation.value, frozen.value) {
        delay(350)
        saveDraft()
    }
    // The back button closes the dialog only when idle; tapping outside never closes it.
    Dialog(onDismissRequest = ::closeRequest, properties = DialogProperties(!model.busy, false, false)) {
        Surface(modifier = Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            Column(modifier = Modifier.padding(24.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("发布作品", style = MaterialTheme.typography.headlineSmall)
                if (busy) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp); Text(if (loading.value) "正在加载…" else "正在处理…") }
                if (loaded.value) Text(title.value, style = MaterialTheme.typography.titleLarge)
                Text(
                    genericWebsitePublicForm(memory, model.state, revision.intValue),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3
                )
                if (frozen.value != null) Text("当前发布需要一份冻结的发布副本。公开站和您的空间都会准确显示同一份内容。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                if (uncertain.value) Text("发布可能已经成功。重试前需要先确认当前发布，避免产生重复内容。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                if (loaded.value) HorizontalDivider()
                targetValue.value?.let {
                    // Rebuilt only when the target object changes.
                    val target = remember(it) { WebsiteTarget.from(it) }
                    val readiness = websitePublishReadiness(it)
                    Text(target.address(), style = MaterialTheme.typography.titleSmall)
                    Text(
                        target.status(readiness),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (readiness == WebsitePublishReadiness.Blocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // While an unclear publish is being checked, the error line stays empty.
                val recoveryBusy = uncertain.value && busy
                val error = when {
                    recoveryBusy -> ""
                    uncertain.value -> "正在核对最近一次发布结果。请点击“再试一次”后刷新当前发布。"
                    else -> model.error.ifBlank { issue.value }
                }
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    TextButton(
                        onClick = {
                            model.error = ""
                            issue.value = ""
                            refresh()
                        },
                        enabled = !busy
                    ) { Text("重新加载") }
                }
                OutlinedButton(onClick = { websiteOpen.value = true }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (bound) siteName.ifBlank { siteUrl } else "绑定站点")
                }
                if (sourceMissing) Text("来源作品已被删除。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                if (missingMedia) Text("部分图片已不可用。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                if (sourceChanged) Text("来源作品已经更新。发布时会先更新作品，再创建当前的冻结发布信息。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = ::closeRequest, enabled = !busy) { Text("关闭") }
                    Button(onClick = ::submit, enabled = loaded.value && !busy) { Text("发布作品") }
                }
            }
        }
    }
    if (websiteOpen.value) {
        // The status is reloaded both from the callback and when the site dialog closes, so a new
        // binding shows at once.
        WebsiteDialog(model, { refresh() }) {
            websiteOpen.value = false
            refresh()
        }
    }
}

private fun genericWebsitePublicForm(memory: JSONObject, state: JSONObject, revision: Int): String {
    val memoryId = identity(memory)
    // Uses the latest memory from state when present, else the one passed in.
    val source = state.items("memories").firstOrNull { identity(it) == memoryId } ?: memory
    return when (websiteMemoryPublicMode(source, state.obj("page"), revision)) {
        WebsiteMemoryPublicMode.Article -> "作品亮点：${websiteMemoryArticleIndex(source)?.let { index -> "第 $index 篇" } ?: "未标注编号"}"
        WebsiteMemoryPublicMode.Occasion -> "精彩瞬间${source.text("occurred_on").display("未设置") }"
    }
}
