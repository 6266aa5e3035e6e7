/*
 * Clears the shared alive flag on effect disposal, so later save results are ignored.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

internal class AliveDisposable(private val alive: AtomicBoolean) : DisposableEffectResult {
    override fun dispose() = alive.set(false)
}
