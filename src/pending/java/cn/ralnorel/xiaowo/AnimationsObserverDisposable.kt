package cn.ralnorel.xiaowo

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult

class AnimationsObserverDisposable(
    private val resolver: ContentResolver,
    private val observer: AnimationsObserver,
) : DisposableEffectResult {
    /**
     * Unregisters the observer so it stops writing state once the effect leaves.
     */
    override fun dispose() {
        resolver.unregisterContentObserver(observer)
    }
}
