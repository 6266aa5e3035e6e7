/*
 * Encodes the cropped avatar, rechecks the session, and hands the bytes to model.setAvatar, whose
 * callback ends in saved(). Every UI update is gated by stillCurrent, which needs the alive flag
 * set and unchanged userId and token. Results from a disposed editor or a switched account are
 * therefore dropped.
 */
package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAvatar(
    model: AppModel,
    photo: Bitmap,
    crop: AvatarCropPosition,
    alive: AtomicBoolean,
    owner: String,
    token: String,
    saving: MutableState<Boolean>,
    errorText: MutableState<String>,
    close: () -> Unit
) {
    try {
        // Encoding runs on Dispatchers.Default, and the session can change meanwhile, so it is
        // checked again right after.
        val data = withContext(Dispatchers.Default) { avatarJpeg(photo, crop) }
        if (!stillCurrent(alive, model, owner, token)) return
        // Refuses a second save while the model is busy or another avatar change is pending.
        if (model.busy || model.pendingAvatarChange()) {
            setSaving(saving, false)
            setErrorText(errorText, "正在保存其他内容，请稍后再试。")
            return
        }
        model.setAvatar(data, AvatarSavedCallback(close, alive, model, owner, token, saving, errorText))
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of surfacing as an error.
        if (error is CancellationException) throw error
        if (stillCurrent(alive, model, owner, token)) {
            setSaving(saving, false)
            setErrorText(errorText, error.message ?: "头像保存失败，请重试。")
        }
    }
}

// AvatarEditor's stillCurrent() and saved() as top-level helpers for the save path and its callbacks.
internal fun stillCurrent(alive: AtomicBoolean, model: AppModel, owner: String, token: String) =
    alive.get() && model.userId == owner && model.token == token

internal fun setSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

internal fun setErrorText(errorText: MutableState<String>, value: String) {
    errorText.value = value
}

internal fun saved(close: () -> Unit, alive: AtomicBoolean, model: AppModel, owner: String, token: String, saving: MutableState<Boolean>, errorText: MutableState<String>, ok: Boolean, message: String) {
    if (!stillCurrent(alive, model, owner, token)) return
    setSaving(saving, false)
    if (ok) close() else setErrorText(errorText, message.ifBlank { "暂时没能保存头像，请重试。" })
}
