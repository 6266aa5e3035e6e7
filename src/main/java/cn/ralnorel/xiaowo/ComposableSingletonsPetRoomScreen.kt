/*
 * Holds fixed composable lambdas that draw text labels and one icon. Each is built once as an
 * object field and shared by every caller; most take RowScope, so they fit row content slots.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPetRoomScreen {
    /**
     * Has no RowScope receiver. It passes a symbol key and a visible label to LineSymbol.
     */
    internal val backToTodayIcon: (@Composable () -> Unit) = { LineSymbol("back", "返回今天") }

    internal val shopText: (@Composable RowScope.() -> Unit) = { Text("小店") }

    internal val talkAgainText: (@Composable RowScope.() -> Unit) = { Text("再聊一句") }

    internal val openRecordText: (@Composable RowScope.() -> Unit) = { Text("翻开这段记录  ›") }

    internal val careJournalText: (@Composable RowScope.() -> Unit) = { Text("照顾手记") }

    internal val arrangeRoomText: (@Composable RowScope.() -> Unit) = { Text("布置房间") }

    internal val renameText: (@Composable RowScope.() -> Unit) = { Text("改名字") }

    internal val gotItText: (@Composable RowScope.() -> Unit) = { Text("知道了") }

    /**
     * Has no RowScope receiver, so it suits a title slot.
     */
    internal val recordRemovedTitle: (@Composable () -> Unit) = { Text("记录已移除") }

    internal val closePageText: (@Composable RowScope.() -> Unit) = { Text("合上这一页") }
}
