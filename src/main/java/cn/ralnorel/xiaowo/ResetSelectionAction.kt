/*
 * Photo-select callback that sets selectedExperienceId to an empty string and then stores the
 * tapped photo in selected. It has the same body as SelectPhotoAction.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ResetSelectionAction(
    private val selectedExperienceId: MutableState<String>,
    private val selected: MutableState<JSONObject?>
) : (JSONObject) -> Unit {
    override fun invoke(photo: JSONObject) {
        selectedExperienceId.value = ""
        selected.value = photo
    }
}
