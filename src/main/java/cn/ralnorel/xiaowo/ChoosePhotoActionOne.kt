/*
 * Wraps choosePhoto as a no-argument action. It holds the session owner and token, the picker
 * launcher and the pickerOwner state, and passes them to choosePhoto on each call.
 */
package cn.ralnorel.xiaowo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

internal class ChoosePhotoActionOne(
    private val owner: String,
    private val token: String,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val pickerOwner: MutableState<Pair<String, String>?>
) : Function0<Unit> {
    override fun invoke() = choosePhoto(owner, token, picker, pickerOwner)
}
