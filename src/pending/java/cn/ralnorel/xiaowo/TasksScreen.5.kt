package cn.ralnorel.xiaowo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Draws one memory row: its date, title, completion note and author,
// plus a private photo when a non-deleted linked media item exists.
@Composable
private fun MemoryRow(model: AppModel, memory: JSONObject, open: () -> Unit) {
    val mediaIds = memory.ids("media_ids")
    // Picks the first live item in the state's media order, not in media_ids order, and skips any
    // with a non-blank deleted_at; null when none match, which leaves the row without a photo.
    val media =
        items(model.state, "media").firstOrNull {
            (it as JSONObject).identity() in mediaIds &&
                it.text("deleted_at").isBlank()
        } as JSONObject?
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(
                vertical = 8.dp
            ),
        horizontalArrangement =
            Arrangement.spacedBy(
                14.dp
            ),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f gives the text column only the width left after the fixed 84dp photo and the
        // 14dp gap, so long titles never squeeze the photo.
        Column(
            Modifier.weight(1f),
            verticalArrangement =
                Arrangement.spacedBy(
                    5.dp
                )
        ) {
            Text(
                memoryDate(
                    memory
                ),
                color =
                    MaterialTheme.colorScheme.primary,
                style =
                    MaterialTheme.typography.bodySmall
            )
            Text(
                memory.text("title"),
                style =
                    MaterialTheme.typography.titleMedium
            )
            // A blank note is left out entirely so spacedBy adds no 5dp gap for an empty line.
            if (memory.text("completion_note").isNotBlank()) Text(
                memory.text("completion_note"),
                maxLines = 3,
                overflow =
                    TextOverflow.Ellipsis,
                style =
                    MaterialTheme.typography.bodyMedium
            )
            Text(
                memoryAuthor(
                    model,
                    memory
                ),
                color =
                    MaterialTheme.colorScheme.onSurfaceVariant,
                style =
                    MaterialTheme.typography.bodySmall
            )
        }
        // Sized before clipping, so the rounded shape applies to the full 84dp square.
        if (media != null) PrivatePhoto(
            model,
            media,
            true,
            Modifier
                .size(
                    84.dp
                )
                .clip(
                    MaterialTheme.shapes.medium
                )
        )
    }
}
