/*
 * Callback that asks the model to remove the upload held under raw.
 */
package cn.ralnorel.xiaowo

internal class DismissUploadAction(
    private val model: AppModel,
    private val raw: String
) : () -> Unit {
    override fun invoke() {
        model.removeUpload(raw)
    }
}
