/*
 * Holds two fixed label lambdas as object fields: a RowScope one for row content, and a
 * receiverless title.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPhotoMemoryLinker {
    internal val backText: (@Composable RowScope.() -> Unit) = { Text("返回") }

    internal val linkToTaskTitle: (@Composable () -> Unit) = { Text("关联到一件小事") }
}
