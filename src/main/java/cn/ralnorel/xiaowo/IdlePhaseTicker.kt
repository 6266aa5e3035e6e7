/*
 * Loops until cancelled, about every 50 ms writing the position within a 5.2-second cycle, from 0
 * up to just below 1.
 */
package cn.ralnorel.xiaowo

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay

internal suspend fun idlePhaseTicker(idlePhase: MutableFloatState) {
    while (true) {
        idlePhase.floatValue = (SystemClock.elapsedRealtime() % 5200L) / 5200f
        delay(50)
    }
}
