package cn.ralnorel.xiaowo

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun WebsiteDialog(
    model: AppModel,
    connectionChanged: () -> Unit = {},
    close: () -> Unit,
) {
    // Every piece of state keyed by this string resets when the user or the space changes, and the
    // load below runs again. confirmUnbind and recordDetail are not keyed, so they survive such a
    // change.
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
    val provider = siteUrl.websiteName()
    val connected = info.value.optBoolean("bound")
    val connectionPending = info.value.optBoolean("binding_pending")
    val synchronizationEnabled = info.value.optBoolean("enabled")
    // Buttons that start a request are disabled both during model work and during this dialog's
    // own load.
    val working = model.busy || loading.value

    // The snapshot is loaded once per session key, not on every recomposition.
    LaunchedEffect(sessionKey) {
        refresh(model, loading, error, notice, info, loaded)
    }

    // While the model is busy, back press and dismiss requests are ignored, and taps outside never
    // dismiss. This keeps the dialog open until a running request reports back.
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
                    ) {
                        Text("关闭")
                    }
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

                    // The open button appears only when websiteLink accepts the site URL. Before
                    // the first load, info is empty and nothing is shown.
                    if (websiteLink(siteUrl, siteUrl) != null) {
                        PrimaryAction(
                            "打开$provider",
                            !model.busy,
                        ) {
                            openWebsite(model, siteUrl, siteUrl) { error.value = it }
                        }
                        if (provider == "预览网站") {
                            MessageText("当前连接预览网站，这里发布的内容会展示在预览站。")
                        }
                    }

                    when {
                        // Branch order matters. A disabled link shows the preparing message even
                        // when bound, and a result that is both bound and pending takes the
                        // connected branch.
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
                                ) {
                                    Text("管理网站")
                                }
                                TextButton(
                                    onClick = {
                                        confirmUnbind.value = true
                                    },
                                    enabled = !working,
                                ) {
                                    Text("断开连接")
                                }
                            }
                        }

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

                            // The code must be exactly 32 hex digits once surrounding spaces are
                            // trimmed. For example, " 0123456789abcdef0123456789ABCDEF " passes,
                            // while 31 or 33 digits keep the button disabled.
                            val validCode = Regex("[a-fA-F0-9]{32}") matches code.value.trim()
                            PrimaryAction(
                                if (connectionPending) "重试这次连接" else "连接当前小窝",
                                !working && validCode,
                            ) {
                                error.value = ""
                                notice.value = ""
                                model.websiteAction(
                                    "/website/bind",
                                    json("code" to code.value.trim()),
                                ) { snapshot, failure ->
                                    if (snapshot != null) {
                                        // The bind response replaces the whole snapshot first, so
                                        // the connected and pending branches redraw from it
                                        // whatever the outcome.
                                        info.value = snapshot
                                        when (
                                            websiteBindingState(
                                                snapshot.optBoolean("bound"),
                                                snapshot.optBoolean("binding_pending"),
                                            )
                                        ) {
                                            WebsiteBindingState.CONNECTED -> {
                                                // The code is cleared only on success. A pending or
                                                // failed result keeps it in the field so the same
                                                // code can be retried.
                                                code.value = ""
                                                notice.value = "当前小窝已连接。只有你确认发布的内容才会发送到网站。"
                                                // The caller is told about a change only when the
                                                // connection is confirmed, not for pending or failed
                                                // results.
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
                                        // No snapshot means the server's answer is unknown. The
                                        // refresh passes unknownResult = true so this explanation
                                        // stays on screen while the state is reloaded.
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
                            ) {
                                Text("刷新")
                            }
                        }

                        val publications = info.value.items("publications")
                        if (publications.isEmpty()) {
                            MessageText("还没有发布过。从自己的一条经历中选择「整理到恋爱网站」即可开始。")
                        }

                        publications.forEach { publication ->
                            val memory = model.state
                                .items("memories")
                                .find { it.identity() == publication.text("memory_id") }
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
                                            // The returned publication is shown at once, and the
                                            // full snapshot is then reloaded to pick up other
                                            // fields.
                                            updatePublication(info, result)
                                            refresh(model, loading, error, notice, info, loaded)
                                        } else {
                                            // A failure without a message leaves the error blank,
                                            // and blank errors are not displayed.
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

                    // Shown only when no load has succeeded and none is running, for example after
                    // the first load failed.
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

    if (confirmUnbind.value) {
        // Wording switches to "cancel" only when pending and not bound. A bound connection always
        // reads as disconnect, even if also pending.
        AlertDialog(
            onDismissRequest = {
                if (!model.busy) {
                    // Outside taps and back cannot close the confirmation while a request is
                    // running. The dialog itself closes only once the unbind callback returns.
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
                            if (snapshot != null) {
                                info.value = snapshot
                                error.value = ""
                                // Any state other than DISCONNECTED after an unbind counts as
                                // unconfirmed. The snapshot is still kept, so the screen shows
                                // what the server reports.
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
                                    // The caller is told only when the server confirms the
                                    // disconnect.
                                    connectionChanged()
                                } else {
                                    error.value = snapshot.text("message").ifBlank {
                                        "断开结果还待核对，请刷新连接状态。"
                                    }
                                }
                            } else {
                                // As with bind, a missing snapshot leaves the outcome unknown. The
                                // refresh keeps this message.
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

private fun refresh(
    model: AppModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    info: MutableState<JSONObject>,
    loaded: MutableState<Boolean>,
    unknownResult: Boolean = false,
) {
    // Only one load runs at a time. A refresh asked for while another is in flight is dropped, not
    // queued, so its caller sees whatever the running load brings back.
    if (loading.value) {
        return
    }

    loading.value = true
    // An unconfirmed result keeps the messages that explain it.
    if (!unknownResult) {
        error.value = ""
        notice.value = ""
    }
    model.load(
        "/website",
        onError = {
            loading.value = false
            error.value = it
        },
    ) { snapshot ->
        info.value = snapshot
        // loaded only becomes true on success. A failed first load leaves it false, and that is
        // what shows the "刷新连接信息" button further down.
        loaded.value = true
        loading.value = false
    }
}

private fun updatePublication(
    info: MutableState<JSONObject>,
    publication: JSONObject,
) {
    val operation = publication.text("operation_id")
    val updated = info.value.items("publications").map {
        if (it.text("operation_id") == operation) publication else it
    }
    // Assign a fresh JSONObject rather than editing the current one in place. The state holder
    // only notices a new value, and JSONObject has no value equality, so an in-place put would
    // leave the dialog showing the old list. Publications with other operation ids pass through
    // unchanged.
    info.value = JSONObject(info.value.toString())
        .put("publications", JSONArray(updated))
}
