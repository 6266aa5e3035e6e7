package cn.ralnorel.xiaowo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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
    // An empty photo list draws no rows.
    photos.chunked(3).forEach { row ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { photo ->
                val id = identity(photo)
                val index = selected.indexOf(id)
                // At most 9 photos can be selected; selected ones stay clickable to deselect them.
                val live = enabled && (index >= 0 || selected.size < 9)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(MaterialTheme.shapes.medium)
                        .clickable(enabled = live) {
                            // Removing by position keeps the others in order, and adding appends,
                            // so the badge numbers follow the order of selection. Deselecting the
                            // first of three moves the later two to 1 and 2.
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
                            // The badge shows the one-based place in the selection. An unselected
                            // photo gets an empty label, so its circle still shows.
                            Text(
                                if (index >= 0) (index + 1).toString() else "",
                                color = if (index >= 0) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
            // Pads a short last row with empty cells so every cell keeps one third of the width.
            // With 7 photos, the last row holds one photo and two spacers.
            repeat(3 - row.size) {
                Spacer(Modifier.weight(1f).aspectRatio(1f))
            }
        }
    }
}
