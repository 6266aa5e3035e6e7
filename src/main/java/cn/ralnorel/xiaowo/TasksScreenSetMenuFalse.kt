/*
 * Click handler that sets the menu flag to false so that a menu bound to it hides.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState

internal class TasksScreenSetMenuFalse(
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
    }
}
