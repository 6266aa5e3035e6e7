/*
 * Stores stateless composable text lambdas as singletons, so each is created once and reused.
 * @JvmField exposes each one as a plain field with no getter.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAuthScreenKt {
    @JvmField
    val createNestText: @Composable (RowScope.() -> Unit) = { Text("创建小窝") }

    /**
     * The banner spans the full width with 14dp horizontal and 10dp vertical padding. It reads its
     * style and color from the current MaterialTheme, so it follows theme changes.
     */
    @JvmField
    val betaBanner: @Composable (() -> Unit) = {
        Text(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            text = "测试版 · 仅供功能验证",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onTertiaryContainer
        )
    }

    @JvmField
    val gotItText: @Composable (RowScope.() -> Unit) = { Text("知道了") }

    @JvmField
    val haveInviteCodeText: @Composable (RowScope.() -> Unit) = { Text("我有邀请码") }

}
