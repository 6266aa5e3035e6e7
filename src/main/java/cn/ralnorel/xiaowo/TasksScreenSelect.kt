/*
 * Click handler that marks one memory record as the selected one.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TasksScreenSelect(
    private val memory: JSONObject,
    private val selectedState: MutableState<in JSONObject>,
) : () -> Unit {
    override fun invoke() {
        // Each run replaces any earlier selection with this record.
        selectedState.value = memory
    }
}
