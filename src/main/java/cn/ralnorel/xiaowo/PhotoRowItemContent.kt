/*
 * Renders one row of photos in a lazy list by its index. It passes the row and a remembered
 * photo-selection action to AlbumPhotoRow.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class PhotoRowItemContent(
    private val items: List<List<JSONObject>>,
    private val model: AppModel,
    private val selectedExperienceId: MutableState<String>,
    private val selected: MutableState<JSONObject?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Keyed only on the selectedExperienceId state, not the row, since the action is built
        // without row data.
        val onSelectPhoto = remember(selectedExperienceId) { SelectPhotoAction(selectedExperienceId, selected) }
        AlbumPhotoRow(model, row, onSelectPhoto)
    }
}
