package cn.ralnorel.xiaowo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Lets the user pick up to `limit` photos from the shared album, newest first, three per row.
@Composable
private fun RecordPhotoPicker(
    model: AppModel,
    selected: List<String>,
    limit: Int,
    change: (List<String>) -> Unit,
    close: () -> Unit
) {
    // Items with any non-blank deleted_at are hidden. Sorting compares created_at as text, so
    // newest-first holds only while timestamps share one sortable format.
    val visible = items(model.state, "media").filter { text(it, "deleted_at").isBlank() }.sortedByDescending { text(it, "created_at") }; AlertDialog(close, confirmButton = { TextButton(close) {} }, title = { Text("从共同相册选 · ${selected.size}/$limit") }, text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (visible.isEmpty()) MessageText("相册还没有照片，可以返回后从手机选择。")
                    // Rows hold three cells. A short last row is padded with spacers so its photos
                    // keep the same one-third width. Selected photos stay tappable at the limit so
                    // they can be removed, while unselected ones lock once `limit` is reached.
                    visible.chunked(3).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { row.forEach { item ->
                        val id = identity(item); val on = selected.contains(id); Box(Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.small).clickable(enabled = on || selected.size < limit) { change(if (on) selected - id else selected + id) }) {
                            PrivatePhoto(model, item, true, Modifier.fillMaxSize())
                            // The badge is always drawn. When unselected it is empty on a
                            // translucent surface, so it shows against any photo.
                            Surface(Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp), shape = MaterialTheme.shapes.extraLarge, color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface.copy(.85f)) { Box(contentAlignment = Alignment.Center) { Text(if (on) "✓" else "", color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface) } }
                        } }; repeat(3 - row.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
                    } }
                }
            })
}
