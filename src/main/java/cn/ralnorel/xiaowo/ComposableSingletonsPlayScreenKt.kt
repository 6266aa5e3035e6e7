/*
 * Holds fixed composable lambdas that each render one Text label, for use as button and dialog
 * content on the play screen.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPlayScreenKt {
    /**
     * The RowScope receiver makes these lambdas fit content slots of Row-based composables such as
     * Material buttons.
     */
    val retryLoadText: @Composable RowScope.() -> Unit = { Text(text = "重试读取") }

    val backText: @Composable RowScope.() -> Unit = { Text(text = "返回") }

    val pastAnswersText: @Composable RowScope.() -> Unit = { Text(text = "往日答案") }

    val askQuestionText: @Composable RowScope.() -> Unit = { Text(text = "我也想问一个问题") }

    val closeText: @Composable RowScope.() -> Unit = { Text(text = "关闭") }

    val backToListText: @Composable RowScope.() -> Unit = { Text(text = "‹ 返回列表") }

    val keepForLaterText: @Composable RowScope.() -> Unit = { Text(text = "留给下次") }

    val cancelText: @Composable RowScope.() -> Unit = { Text(text = "取消") }

    /**
     * Unlike the other lambdas, this one has no RowScope receiver, so it fits slots that take a
     * plain composable, such as a dialog title.
     */
    val askDialogTitle: @Composable () -> Unit = { Text(text = "我想问你") }

    val backToPlayText: @Composable RowScope.() -> Unit = { Text(text = "‹ 返回一起玩") }

    val notNowText: @Composable RowScope.() -> Unit = { Text(text = "先不玩") }

    val newGameText: @Composable RowScope.() -> Unit = { Text(text = "另外发起一局") }
}
