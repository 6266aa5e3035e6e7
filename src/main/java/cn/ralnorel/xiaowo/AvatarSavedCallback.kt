/*
 * Adapts saved() to the two-argument success-and-message callback form. It captures the editor's
 * close action, session owner and token, and UI state, and forwards them unchanged on each call.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

internal class AvatarSavedCallback(
    private val close: () -> Unit,
    private val alive: AtomicBoolean,
    private val model: AppModel,
    private val owner: String,
    private val token: String,
    private val saving: MutableState<Boolean>,
    private val errorText: MutableState<String>
) : Function2<Boolean, String, Unit> {
    override fun invoke(ok: Boolean, message: String) =
        saved(close, alive, model, owner, token, saving, errorText, ok, message)
}
