/*
 * Shows a dialog for attaching one photo to a memory the user wrote, then sends the memory's
 * updated photo list as a PATCH. The chosen memory id and the exact body sent are saved as a draft
 * keyed by the photo. A reopened dialog can then see that the request is still pending and resend
 * the same body instead of building a new one. Row clicks, the confirm button and dismissal are
 * disabled while model.busy is true. The mutate callback clears the draft and hands its result to
 * done.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PhotoMemoryLinker(model: AppModel, photo: JSONObject, close: () -> Unit, done: (JSONObject) -> Unit) {
    // Drafts are kept per photo, so each photo has its own link state across reopenings.
    val draftKey = "photo-memory:${identity(photo)}"
    // Keyed on draftKey, so the draft is read again only when the photo identity changes, not on
    // every recomposition.
    val restored = remember(draftKey) { model.readDraft(draftKey) }
    var selectedId by remember { mutableStateOf(restored?.let { text(it, "memory_id") }.orEmpty()) }
    // Null until a confirm writes a draft; a non-null value is what lets a pending request be
    // detected after reopening.
    var submittedBody by remember { mutableStateOf(restored?.optJSONObject("submitted_body")) }
    var failed by remember { mutableStateOf(false) }
    // Lists every memory when personal_copy is true, otherwise only those whose created_by matches
    // the current user.
    val memories = items(model.state, "memories").filter { memory ->
        model.state.optBoolean("personal_copy", false) || sameId(memory, "created_by", model.userId)
    }
    val selected = memories.firstOrNull { identity(it) == selectedId }
    val pendingBody = submittedBody
    val path = "/memories/$selectedId"
    // Pending only if the model still holds a PATCH on this path with the same body; a stale draft
    // whose mutation is gone counts as not pending, so confirm builds a fresh body.
    val pending = pendingBody != null && model.hasPendingMutation(path, "PATCH", pendingBody)
    val alreadyLinked = selected != null && ids(selected, "media_ids").contains(identity(photo))
    // A memory that already has 9 media ids cannot take another photo.
    val hasRoom = selected != null && ids(selected, "media_ids").size < 9
    // Remembered against model and close so the lambda stays stable; outside taps and back are
    // ignored while a request runs.
    val safeClose = remember(model, close) {
        {
            if (!model.busy) close()
        }
    }
    AlertDialog(
        onDismissRequest = safeClose,
        title = { Text("关联到一段经历") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                MessageText("选一条你写过的经历，让照片和那天的文字放在一起。")
                if (memories.isEmpty()) {
                    MessageText("还没有你写下的经历。先到小事清单记下做过的一次，再把照片收进去。")
                }
                LazyColumn(modifier = Modifier.heightIn(max = 390.dp)) {
                    items(memories, key = { identity(it) }) { memory ->
                        val alreadyAttached = ids(memory, "media_ids").contains(identity(photo))
                        val full = ids(memory, "media_ids").size >= 9
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !model.busy && !pending && (alreadyAttached || !full)) {
                                    selectedId = identity(memory)
                                    failed = false
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = identity(memory) == selectedId, onClick = null)
                            Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
                                Text(text(memory, "title"), style = MaterialTheme.typography.bodyMedium)
                                val date = text(memory, "occurred_on")
                                MessageText(
                                    listOf(
                                        date.ifBlank { "以前的一次" },
                                        when {
                                            alreadyAttached -> "已关联"
                                            full -> "已有 9 张照片"
                                            else -> "${ids(memory, "media_ids").size} 张照片"
                                        }
                                    ).joinToString(" · ")
                                )
                            }
                        }
                    }
                }
                if (pending) MessageText("关联结果还未确认，请重试核对原来的记录。")
                // failed is raised on every submit, so this shows once busy clears while the
                // dialog is still open, using the model's latest message.
                if (failed && !model.busy) {
                    Text(
                        model.message + "\n选择仍保留，可按最新记录继续整理。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !model.busy && (pending || selected != null && (alreadyLinked || hasRoom)),
                onClick = {
                    if (alreadyLinked && !pending) {
                        // Nothing needs sending when the photo is already there, so the draft is
                        // dropped and the current record is returned. selected is non-null here
                        // because alreadyLinked requires it.
                        model.clearDraft(draftKey)
                        done(selected!!)
                    } else {
                        failed = true
                        // A pending submission is retried with the exact body sent before.
                        val body = if (pending) JSONObject(submittedBody!!.toString()) else json(
                            "revision" to selected!!.optInt("revision"),
                            "media_ids" to JSONArray((ids(selected, "media_ids") + identity(photo)).distinct().mapNotNull { it.toLongOrNull() })
                        )
                        // A fresh body appends the photo id, drops duplicates and keeps only
                        // numeric ids, sent with the memory's current revision. For example,
                        // ["3","7"] plus "12" gives [3,7,12], while ["3","12"] plus "12" stays
                        // [3,12].
                        submittedBody = body
                        // Written before mutate starts, so a dialog reopened mid-request restores
                        // both the memory id and the exact body to compare against.
                        model.writeDraft(draftKey, json("memory_id" to selectedId, "submitted_body" to body))
                        model.mutate(path, "PATCH", body) {
                            // The draft is cleared only inside the mutate callback, not when the
                            // request is sent.
                            model.clearDraft(draftKey)
                            done(it)
                        }
                    }
                }
            ) {
                Text(
                    when {
                        // Busy is checked first, so the label shows a running request even when
                        // pending is also true.
                        model.busy -> "关联中…"
                        pending -> "重试确认"
                        alreadyLinked -> "查看记录"
                        else -> "加入这次记录"
                    }
                )
            }
        },
        dismissButton = { TextButton(enabled = !model.busy, onClick = close) { Text("取消") } }
    )
}
