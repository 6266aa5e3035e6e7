/*
 * Holds fixed composable lambdas: short button labels, a text-field label and a block of notice
 * text. They are stored as vals of one object, so each lambda is created once and callers pass the
 * same instance on every recomposition instead of building a new lambda inline.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * All members are internal, so only code in the same module can use them.
 */
internal object ComposableSingletonsWebsiteDialog {
    // region Shared composable lambdas of the website dialog

    internal val closeText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("关闭") }

    /**
     * Unlike the labels, this lambda has no receiver, so any plain composable slot can take it. It
     * fills the width with 16dp padding and puts a 6dp gap between the title and the message.
     */
    internal val connectedNotice: @Composable () -> Unit =
        {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("当前小窝已连接", style = MaterialTheme.typography.titleMedium)
                // The message is drawn with MessageText rather than Text, unlike the title above
                // it.
                MessageText("从一条自己写的经历里，挑选照片、修改配文，再预览发布。连接后不会自动上传任何记录。")
            }
        }

    internal val manageWebsiteText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("管理网站") }

    internal val disconnectText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("断开连接") }

    /**
     * Like the other RowScope labels, its receiver type matches content slots that lay children
     * out in a row, such as a button's content.
     */
    internal val getBindCodeText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("去网站获取连接码") }

    /**
     * It has no RowScope receiver, so it fits slots typed () -> Unit, such as a text field's
     * label.
     */
    internal val pasteBindCodeLabel: @Composable () -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("粘贴网站连接码") }

    internal val cancelBindingText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("取消这次连接") }

    internal val refreshText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("刷新") }

    internal val reloadText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("重新读取") }

    internal val keepConnectedText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("保持连接") }

    internal val viewOriginalText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("查看网站原文") }

    internal val checkStatusText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("核对状态") }

    internal val backToRecordText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("回到经历") }

    // endregion
}
