package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same RowScope slot type as the settings labels, so button content accepts them directly.
 */
val confirmLabel: @Composable RowScope.() -> Unit = { Text("确认") }
val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
