/*
 * Suspends until the given state reads true; snapshotFlow emits the value again on each change,
 * and first stops at the first true one.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitSplashGone(latestSystemSplashGone: State<Boolean>) {
    snapshotFlow { latestSystemSplashGone.value }
        .first(::splashGoneCheck)
}
