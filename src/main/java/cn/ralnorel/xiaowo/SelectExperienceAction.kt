/*
 * Photo-select callback for a photo inside an experience. It records the entry's memoryId as
 * selectedExperienceId and the tapped photo as selected, where SelectPhotoAction clears the id.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectExperienceAction(
    private val entry: AlbumExperience,
    private val selectedExperienceId: MutableState<String>,
    private val selected: MutableState<JSONObject?>
) : (JSONObject) -> Unit {
    override fun invoke(photo: JSONObject) {
        selectedExperienceId.value = entry.memoryId
        selected.value = photo
    }
}
