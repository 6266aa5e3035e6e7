/*
 * Caption-edit callback that sends the new text to model.caption together with raw.
 */
package cn.ralnorel.xiaowo

internal class CaptionUploadAction(
    private val model: AppModel,
    private val raw: String
) : (String) -> Unit {
    override fun invoke(value: String) {
        model.caption(raw, value)
    }
}
