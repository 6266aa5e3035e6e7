/*
 * Suspends the caller until Compose produces its next frame, then returns.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.withFrameNanos

internal suspend fun awaitFrame() {
    withFrameNanos {}
}
