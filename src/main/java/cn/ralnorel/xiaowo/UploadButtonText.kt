/*
 * Upload button label. It shows "retry upload" when model.uploadStatus already has a key for raw,
 * and "upload this one" otherwise.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UploadButtonText(
    private val model: AppModel,
    private val raw: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (model.uploadStatus.containsKey(raw)) "重试上传" else "上传这张")
    }
}
