/*
 * Supplies the content for one row of a lazy list of photos. It takes the row's photo list from
 * items by index and passes it, with the model and a photo-select callback, to AlbumPhotoRow.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class AlbumPhotoItem(
    private val items: List<List<JSONObject>>,
    private val model: AppModel,
    private val selectedExperienceId: MutableState<String>,
    private val selected: MutableState<JSONObject?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(_scope: LazyItemScope, index: Int) {
        // index must be within items. The callback is remembered against the selectedExperienceId
        // state object, so it is rebuilt only when that object changes.
        val entries = items[index]; val onSelectPhoto = remember(selectedExperienceId) { SelectPhotoAction(selectedExperienceId, selected) }
        AlbumPhotoRow(model, entries, onSelectPhoto)
    }
}
