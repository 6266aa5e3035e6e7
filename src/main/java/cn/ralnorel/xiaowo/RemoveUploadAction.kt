/*
 * UploadAction passes this to model.upload as its third argument. Invoking it removes the upload
 * held under raw.
 */
package cn.ralnorel.xiaowo

internal class RemoveUploadAction(
    private val model: AppModel,
    private val raw: String
) : () -> Unit {
    override fun invoke() {
        model.removeUpload(raw)
    }
}
