package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds fixed-text composable lambdas as vals, so each one is created once and every caller shares
 * the same instance across recompositions.
 */
internal object `ComposableSingletons$PlayScreenKt` {
    val `lambda$_1946746889`: @Composable RowScope.() -> Unit = { Text(text = "重试读取") }

    val `lambda$520412866`: @Composable RowScope.() -> Unit = { Text(text = "返回") }

    val `lambda$_1633817653`: @Composable RowScope.() -> Unit = { Text(text = "往日答案") }

    val `lambda$_741728473`: @Composable RowScope.() -> Unit = { Text(text = "我也想问一个问题") }

    val `lambda$_727115250`: @Composable RowScope.() -> Unit = { Text(text = "关闭") }

    val `lambda$_1163703547`: @Composable RowScope.() -> Unit = { Text(text = "‹ 返回列表") }

    val `lambda$231153800`: @Composable RowScope.() -> Unit = { Text(text = "留给下次") }

    val `lambda$_353617850`: @Composable RowScope.() -> Unit = { Text(text = "取消") }

    /**
     * Unlike the others, this lambda has no RowScope receiver, so it fits slots that take a plain
     * composable rather than row content.
     */
    val `lambda$_338036959`: @Composable () -> Unit = { Text(text = "我想问你") }

    val `lambda$158904816`: @Composable RowScope.() -> Unit = { Text(text = "‹ 返回一起玩") }

    val `lambda$597629333`: @Composable RowScope.() -> Unit = { Text(text = "先不玩") }

    val `lambda$268580193`: @Composable RowScope.() -> Unit = { Text(text = "另外发起一局") }
}
