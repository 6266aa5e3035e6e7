/*
 * AlbumPhotoItem's photo-select callback. It empties selectedExperienceId and then stores the
 * tapped photo in selected.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectPhotoAction(
    private val selectedExperienceId: MutableState<String>,
    private val selected: MutableState<JSONObject?>
) : (JSONObject) -> Unit {
    override fun invoke(photo: JSONObject) {
        selectedExperienceId.value = ""
        selected.value = photo
    }
}
