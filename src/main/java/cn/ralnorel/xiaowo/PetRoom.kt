package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means these labels can only be called from inside a Row.
 */
@Composable private fun RowScope.SaveButton() { Text("保存") }
@Composable private fun RowScope.CancelButton() { Text("取消") }
@Composable private fun NameHint() { Text("给它一个名字") }
@Composable private fun RowScope.KeepEditingButton() { Text("保留输入，继续编辑") }
