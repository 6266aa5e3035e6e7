/*
 * Restore-button callback that marks the attempt and sends the photo's restore request with its
 * revision. It hands mutate a RestoreSucceededAction as done, which sets restoreSucceeded.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RestoreAction(
    private val model: AppModel,
    private val photo: JSONObject,
    private val restoreAttempted: MutableState<Boolean>,
    private val restoreSucceeded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the request, so RestoreButtonText switches to the in-progress or
        // retry label. An org.json optInt sends revision 0 if the photo has none.
        restoreAttempted.value = true
        // The second parameter of mutate keeps its default value
        model.mutate("/media/${identity(photo)}/restore", body = json("revision" to photo.optInt("revision")), done = RestoreSucceededAction(restoreSucceeded))
    }
}
