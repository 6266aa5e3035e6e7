/*
 * Refreshes the model at once, then again every 15 seconds until cancelled.
 */
package cn.ralnorel.xiaowo

import kotlinx.coroutines.delay

internal suspend fun modelRefreshLoop(model: AppModel) {
    while (true) {
        model.refresh(true)
        delay(15000)
    }
}
