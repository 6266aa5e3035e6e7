/*
 * RestoreAction's done callback. It ignores the returned JSON and only sets restoreSucceeded to
 * true.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RestoreSucceededAction(private val restoreSucceeded: MutableState<Boolean>) : (JSONObject) -> Unit {
    override fun invoke(_value: JSONObject) {
        restoreSucceeded.value = true
    }
}
