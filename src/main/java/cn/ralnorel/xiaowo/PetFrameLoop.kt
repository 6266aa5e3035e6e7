/*
 * Advances pet timers once per display frame, with each step capped at 0.05 seconds. While
 * falling, fallTime grows until 0.24 seconds ends the fall. Otherwise elapsed grows only when not
 * dragging and no action is set.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runPetFrameLoop(
    falling: MutableState<Boolean>, fallTime: MutableFloatState,
    dragging: MutableState<Boolean>, currentAction: State<String>, elapsed: MutableFloatState
) {
    // Zero means no earlier frame, so the first step adds nothing.
    var lastFrame = 0L
    if (!isActive) return
    var frame = withFrameNanos { it }
    while (true) {
        // 帧间隔（秒），上限 0.05 秒
        val dt = if (lastFrame == 0L) 0f else ((frame - lastFrame) / 1_000_000_000f).coerceIn(0f, 0.05f)

        if (falling.value) {
            fallTime.floatValue += dt
            // From zero at 0.05 s steps, four frames give 0.20 and the fifth gives 0.25, which
            // ends the fall.
            if (fallTime.floatValue >= 0.24f) falling.value = false
        } else if (!dragging.value && currentAction.value.isBlank()) {
            elapsed.floatValue += dt
        }
        lastFrame = frame
        if (!isActive) return
        frame = withFrameNanos { it }
    }
}
