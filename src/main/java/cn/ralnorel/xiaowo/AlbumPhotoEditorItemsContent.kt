/*
 * Renders one row of a lazy photo grid where each tile toggles a photo identity in a shared
 * selection list. Each identity is resolved first from the uploaded-photos map, then from
 * allPhotos, and a placeholder is shown when neither has it. The selected, local and uploaded
 * lists are MutableState values owned by the caller, so toggling a tile writes selectedState and
 * recomposes every row that reads it.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class AlbumPhotoEditorItemsContent(
  private val items: List<List<String>>,
  private val allPhotos: List<JSONObject>,
  private val locked: Boolean,
  private val selectedState: MutableState<List<String>>,
  private val uploadedPhotosState: MutableState<Map<String, JSONObject>>,
  private val localState: MutableState<List<String>>,
  private val model: AppModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // index comes from the lazy list and must be within items.
    val rowIds = items[index]
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      for (identity in rowIds) {
        // An entry in the uploaded map takes precedence over allPhotos, and the result is null
        // when neither source has the identity.
        val photo =
          uploadedPhotosState.value[identity] ?: allPhotos.firstOrNull { it.identity() == identity }
        // A selected tile stays enabled so it can always be deselected, but with 300 selected and
        // 200 local photos only unselected tiles are disabled.
        val selected = selectedState.value.contains(identity)
        // weight(1f) splits the row width equally and aspectRatio(1f) keeps each tile square.
        val tileModifier =
          Modifier
            .weight(1f)
            .aspectRatio(1f)
            .clip(MaterialTheme.shapes.small)
        // Unselected photos can only be picked while selected and local photos stay below 500.
        val enabled = !locked && (selected || selectedState.value.size + localState.value.size < 500)
        // The keys include selected, so the lambda is rebuilt after each toggle and never acts on
        // a stale flag.
        val toggleSelection =
          remember(selectedState, selected, identity) {
            {
              if (selected) {
                // filter removes every copy of the identity.
                selectedState.value = selectedState.value.filter { it != identity }
              } else {
                // += assigns a new list, which is the change Compose observes.
                selectedState.value += identity
              }
            }
          }
        Box(
          modifier =
            tileModifier.clickable(
              enabled = enabled,
              onClick = toggleSelection,
            ),
          contentAlignment = Alignment.TopStart,
        ) {
          if (photo != null) {
            PrivatePhoto(
              model = model,
              photo = photo,
              uploadedAccess = true,
              modifier = Modifier.fillMaxSize(),
            )
          } else {
            Box(
              modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainer),
              contentAlignment = Alignment.Center,
            ) {
              Text("照片已移除", style = MaterialTheme.typography.bodySmall)
            }
          }
          // The badge is drawn after the photo so it sits on top in the corner.
          Surface(
            modifier = Modifier.align(Alignment.TopEnd).padding(5.dp).size(25.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
          ) {
            SelectionBadge(selected)
          }
        }
      }
      // Pad a short row so every row keeps three columns.
      repeat(3 - rowIds.size) {
        // With a negative count, repeat adds nothing.
        Spacer(modifier = Modifier.weight(1f))
      }
    }
  }
}
