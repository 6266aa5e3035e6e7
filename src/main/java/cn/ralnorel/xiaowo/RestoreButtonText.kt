/*
 * Picks the restore button's label from the two restore flags and model.busy.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RestoreButtonText(
    private val model: AppModel,
    private val restoreSucceeded: MutableState<Boolean>,
    private val restoreAttempted: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The checks run in order, and a success always wins. After an attempt, the label shows
        // in-progress while model.busy is true and retry otherwise. For example, attempted=true,
        // busy=false and succeeded=false gives the retry label.
        Text(if (restoreSucceeded.value) "已恢复" else if (restoreAttempted.value && model.busy) "恢复中…" else if (restoreAttempted.value) "重试恢复" else "恢复")
    }
}
