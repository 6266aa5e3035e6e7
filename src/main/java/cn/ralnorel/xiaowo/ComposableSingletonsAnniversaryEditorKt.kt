/*
 * Holds fixed composable lambdas that each draw one text label. None of them captures state, so
 * each is kept as a shared singleton and every use reuses the same instance.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnniversaryEditorKt {
    @JvmField
    val cancelText: @Composable (RowScope.() -> Unit) = { Text("取消") }

    /**
     * Unlike the other labels, this one takes no RowScope receiver. It pads its text 24dp from the
     * start and 16dp from the top.
     */
    @JvmField
    val pickerTitle: @Composable (() -> Unit) = { Text(modifier = Modifier.padding(start = 24.dp, top = 16.dp), text = "选择纪念日期") }

    @JvmField
    val pickerCancelText: @Composable (RowScope.() -> Unit) = { Text("取消") }

    @JvmField
    val keepInputText: @Composable (RowScope.() -> Unit) = { Text("保留我的输入，继续编辑") }

    @JvmField
    val pickerConfirmText: @Composable (RowScope.() -> Unit) = { Text("选好了") }

}
