package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import java.time.Clock
import java.time.LocalTime
import java.time.ZoneId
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

/** The clock the night check reads; a test sets a fixed one to see the room by night. */
internal var petClock: Clock = Clock.systemUTC()

/** Night in Beijing time (Asia/Shanghai, the zone of the other pet code): 19:00 to 06:00. */
fun beijingNight(): Boolean = LocalTime.now(petClock.withZone(ZoneId.of("Asia/Shanghai"))).hour.let { it >= 19 || it < 6 }
