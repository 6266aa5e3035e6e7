package cn.ralnorel.xiaowo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The caller owns the picker, menu and preview state, so they survive recomposition of this body.
 */
@Composable
private fun memoryDetailBody(
    memory: JSONObject,
    model: AppModel,
    isKept: Boolean,
    isComposing: Boolean,
    isShared: Boolean,
    onAction: (() -> Unit)?,
    pickerOpen: MutableState<Boolean>,
    onSelect: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    menuOpen: MutableState<Boolean>,
    photoPreview: MutableState<JSONObject?>,
) {
    val titleStyle = MaterialTheme.typography.headlineSmall
    Column(
        // 回忆内容可能很长，限制高度并允许滚动阅读。
        modifier = Modifier.padding(18.dp).heightIn(max = 720.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onSelect) { Text("选择") }
            Text("这次记录", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            if (isComposing || isKept) {
                // The menu is shown only if at least one action exists, so it never opens empty.
                if (onEdit != null || onDelete != null) {
                    Box {
                        TextButton(onClick = { menuOpen.value = true }) { Text("管理") }
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                        ) {
                            memoryDetailMenu(onEdit, onDelete, menuOpen, this)
                        }
                    }
                }
            }
        }
        Text(
            memoryDate(memory),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(text(memory, "title"), style = titleStyle)
        if (text(memory, "completion_note").isNotBlank()) Text(text(memory, "completion_note"), style = MaterialTheme.typography.bodyLarge)
        val mediaIds = memory.ids("media_ids")
        val allPhotos = items(model.state, "media")
        // 一行固定三格，真实照片数量决定留出多少空位。
        mediaIds.chunked(3).forEach { rowIds ->
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                rowIds.forEach { sharedId ->
                    val photo = allPhotos.firstOrNull { identity(it) == sharedId }
                    // Ids missing from the media state still take a grid cell, shown as a
                    // placeholder, so the row layout does not shift.
                    if (photo == null) {
                        Box(
                            Modifier.weight(1f).aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceContainer),
                            contentAlignment = Alignment.Center,
                        ) { Text("照片已移除", style = MaterialTheme.typography.bodySmall) }
                    } else {
                        // A photo with a deleted_at value is still drawn but cannot be opened for
                        // preview.
                        val revoked = text(photo, "deleted_at").isNotBlank()
                        PrivatePhoto(
                            model = model,
                            photo = photo,
                            thumbnail = true,
                            modifier = Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.small).clickable(enabled = !revoked) {
                                memoryDetailOpenPhoto(photo, photoPreview)
                            },
                        )
                    }
                }
                // Pad short rows with empty cells so every photo keeps a third of the width. For
                // example, 7 ids give rows of 3, 3 and 1, and the last row gets 2 spacers.
                repeat(3 - rowIds.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
            }
        }
        MessageText(memoryAuthor(model, memory))
        if (isKept) MessageText("这是你保留的独立副本，之后的编辑或删除不会影响对方的副本。")
        if (isComposing && !isShared && !isKept) {
            // Any reader id other than the current user counts as the other side having read it.
            // An empty read_by shows the unread text.
            val statusText = if (memory.ids("read_by").any { it != model.userId }) "对方已看过这次记录" else "对方还没读到这里"
            Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The action button appears only when the memory's task_id matches a task that is neither
        // "direct_record" nor "pending_confirmation". If no task matches, the button is hidden
        // even when onAction is set.
        onAction?.takeIf { _ -> items(model.state, "tasks").any { identity(it) == text(memory, "task_id") && text(it, "origin") != "direct_record" && text(it, "status") != "pending_confirmation" } }?.let {
            OutlinedButton(it, enabled = !model.busy) { Text("回到这件事") }
        }
        if (isComposing) {
            HorizontalDivider()
            OutlinedButton(
                onClick = { pickerOpen.value = true },
                enabled = !model.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("添加照片和配文") }
            Text(
                "先挑选照片和配文，预览后再决定发布。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
