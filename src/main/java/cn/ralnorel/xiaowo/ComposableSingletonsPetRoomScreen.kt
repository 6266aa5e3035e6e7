package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so one shared instance serves every use and keeps its identity
 * stable across recompositions.
 */
internal object ComposableSingletonsPetRoomScreen {
    internal val `lambda$837377928`: (@Composable () -> Unit) = { LineSymbol("back", "返回今天") }

    /**
     * RowScope receivers fit content slots that run inside a Row, such as Material3 button
     * content.
     */
    internal val `lambda$437545246`: (@Composable RowScope.() -> Unit) = { Text("小店") }

    internal val `lambda$597317843`: (@Composable RowScope.() -> Unit) = { Text("再聊一句") }

    internal val `lambda$-718157010`: (@Composable RowScope.() -> Unit) = { Text("翻开这段记录  ›") }

    internal val `lambda$282392065`: (@Composable RowScope.() -> Unit) = { Text("照顾手记") }

    internal val `lambda$-947509576`: (@Composable RowScope.() -> Unit) = { Text("布置房间") }

    internal val `lambda$-890696135`: (@Composable RowScope.() -> Unit) = { Text("改名字") }

    internal val `lambda$-717754958`: (@Composable RowScope.() -> Unit) = { Text("知道了") }

    internal val `lambda$88135755`: (@Composable () -> Unit) = { Text("记录已移除") }

    internal val `lambda$245334327`: (@Composable RowScope.() -> Unit) = { Text("合上这一页") }
}
