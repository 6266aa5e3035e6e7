/*
 * Holds composable lambdas as object properties, so each is created once and the same instance is
 * reused wherever it is passed; each one only draws a fixed text label.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 记录编辑页里的按钮和图标。
internal object RecordEditorSingletons {
    /**
     * Unlike the others, this has no RowScope receiver, so it fits plain composable slots rather
     * than button content.
     */
    val crossIcon: @Composable () -> Unit = { Text("×") }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    val pickFromPhoneButton: @Composable RowScope.() -> Unit = { Text("从手机选") }

    val pickFromSharedAlbumButton: @Composable RowScope.() -> Unit = { Text("从共同相册选") }

    val discardButton: @Composable RowScope.() -> Unit = { Text("放弃") }

    val cancelButton: @Composable RowScope.() -> Unit = { Text("取消") }

    val verifiedKeepInputButton: @Composable RowScope.() -> Unit = { Text("已核对，保留我的输入") }

    val doneButton: @Composable RowScope.() -> Unit = { Text("选好了") }
}
