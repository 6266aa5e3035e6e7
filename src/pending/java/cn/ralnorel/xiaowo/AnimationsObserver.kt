package cn.ralnorel.xiaowo

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

class AnimationsObserver(
    private val resolver: ContentResolver,
    private val enabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * Rereads the setting on every change notification and pushes it into Compose state.
     */
    override fun onChange(selfChange: Boolean) {
        enabled.value = resolver.readAnimationsAllowed()
    }
}
