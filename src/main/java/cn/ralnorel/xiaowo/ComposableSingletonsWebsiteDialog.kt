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
 * Every value here is a lambda that captures no state, so a single shared instance serves every
 * use.
 */
internal object `ComposableSingletons$WebsiteDialogKt` {
    // region Shared composable lambdas of the website dialog

    internal val `lambda$-124059179`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("关闭") }

    /**
     * The only block with layout: spacedBy(6.dp) leaves 6 dp between the title and the message,
     * inside 16 dp padding on all sides.
     */
    internal val `lambda$2050694465`: @Composable () -> Unit =
        {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("当前小窝已连接", style = MaterialTheme.typography.titleMedium)
                // This text tells the user that connecting uploads no records automatically, so it
                // should stay in step with what connecting does.
                MessageText("从一条自己写的经历里，挑选照片、修改配文，再预览发布。连接后不会自动上传任何记录。")
            }
        }

    internal val `lambda$-743424505`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("管理网站") }

    internal val `lambda$1506051838`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("断开连接") }

    internal val `lambda$-864207049`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("去网站获取连接码") }

    /**
     * Unlike the other labels, this one is not a RowScope lambda, so it fits a plain composable
     * slot rather than button row content.
     */
    internal val `lambda$988830687`: @Composable () -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("粘贴网站连接码") }

    internal val `lambda$-1698671971`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("取消这次连接") }

    internal val `lambda$-625885025`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("刷新") }

    internal val `lambda$56054899`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("重新读取") }

    internal val `lambda$-1222998532`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("保持连接") }

    internal val `lambda$1840230836`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("查看网站原文") }

    internal val `lambda$198926872`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("核对状态") }

    internal val `lambda$1320249094`: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:function-expression-body")
        { Text("回到经历") }

    // endregion
}
