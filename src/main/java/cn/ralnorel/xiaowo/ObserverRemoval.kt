package cn.ralnorel.xiaowo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes the supplied lifecycle observer from the supplied lifecycle.
 */
internal class ObserverRemoval(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or restarts, detaching the observer.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
