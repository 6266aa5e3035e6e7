/*
 * Builds a tap handler that ignores taps during an action, drag or fall. It maps each tap into a
 * room point, calls the cat callback on a cat hit, and otherwise, when interactive, calls the
 * facility callback with the facility found there.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * The State parameters are read on each tap, so the handler sees current values without being
 * rebuilt.
 */
internal fun tapHandler(
    compact: Boolean,
    interactive: Boolean,
    currentAction: State<String>,
    dragging: MutableState<Boolean>,
    falling: MutableState<Boolean>,
    currentPose: State<PetPose>,
    currentCatTap: State<(() -> Unit)?>,
    currentEquipment: State<Map<String, String>>,
    currentFacilityTap: State<((String) -> Unit)?>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { offset: Offset ->
        if (currentAction.value.isBlank() && !dragging.value && !falling.value) {
            val point = PetMotion.roomPoint(offset.x, offset.y, size.width.toFloat(), size.height.toFloat(), compact)
            // A null point ends the tap with no callback.
            if (point != null) {
                if (PetMotion.hitsCat(point, currentPose.value)) {
                    currentCatTap.value?.invoke()
                } else if (interactive) {
                    PetMotion.facilityAt(point, currentEquipment.value)?.let { currentFacilityTap.value?.invoke(it) }
                }
            }
        }
    }
}
