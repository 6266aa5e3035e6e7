/*
 * Keeps three stateless composable labels as shared singletons. Two take a RowScope receiver so
 * they fit row-scoped content slots, while the title takes none.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsArchiveSpacesDialogKt {
    @JvmField
    val closeText: @Composable (RowScope.() -> Unit) = { Text("关闭") }

    @JvmField
    val archivedSpacesTitle: @Composable (() -> Unit) = { Text("历史空间") }

    @JvmField
    val exportBackupText: @Composable (RowScope.() -> Unit) = { Text("导出备份") }

}
