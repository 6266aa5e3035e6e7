/*
 * Click handler that sets the menu flag to true so that a menu bound to it shows.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState

internal class TasksScreenSetMenuTrue(
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
