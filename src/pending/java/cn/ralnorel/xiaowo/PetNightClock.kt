package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.watchBeijingNight(night: MutableState<Boolean>) {
    // Rechecks once a minute, so the flag can lag up to 60 s.
    while (isActive) {
        night.value = beijingNight()
        delay(60_000)
    }
}
