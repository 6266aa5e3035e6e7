/*
 * Parses raw into a Uri and uploads it with the caption. It gives model.upload a
 * RemoveUploadAction for the same raw.
 */
package cn.ralnorel.xiaowo

import android.net.Uri

internal class UploadAction(
    private val model: AppModel,
    private val raw: String,
    private val caption: String
) : () -> Unit {
    override fun invoke() {
        model.upload(Uri.parse(raw), caption, RemoveUploadAction(model, raw))
    }
}
