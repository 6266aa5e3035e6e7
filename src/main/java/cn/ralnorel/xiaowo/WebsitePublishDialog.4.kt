package cn.ralnorel.xiaowo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Tiles follow the order of selected, not of photos.
 */
@Composable
private fun WebsitePhotoPreview(model: AppModel, photos: List<JSONObject>, selected: List<String>) {
    // A single selection fills the whole width in one cell. Any other count lays out three per
    // row, so five ids give rows of 3 and 2.
    val slots = if (selected.size == 1) 1 else 3
    selected.chunked(slots).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            row.forEach { id ->
                val photo = photos.firstOrNull { identity(it) == id }
                // An id with no matching photo still takes its cell with a placeholder, so the
                // grid keeps the selection order.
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
