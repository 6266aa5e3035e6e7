/*
 * Holds fixed text lambdas as single shared instances, so panels pass the same object as slot
 * content instead of building a new lambda on each composition. Each field is a mutable static
 * field through @JvmField, so reassigning one changes the content for every caller that reads it
 * afterwards.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas (button labels and messages) used by the pet room panels.
 */
internal object ComposableSingletonsPetRoomPanels {
    /**
     * The RowScope receiver lets this and the other RowScope fields fill Row-scoped slots, such as
     * a button's content. Each one places only Text and uses no scope members.
     */
    @JvmField
    var playTogetherText: @Composable RowScope.() -> Unit = { Text(text = "去一起玩") }

    @JvmField
    var careJournalTitle: @Composable () -> Unit = { Text(text = "照顾手记") }

    @JvmField
    var recordTaskText: @Composable RowScope.() -> Unit = { Text(text = "去记小事") }

    @JvmField
    var ourCoinsTitle: @Composable () -> Unit = { Text(text = "我们的小鱼币") }

    @JvmField
    var backToRoomText: @Composable RowScope.() -> Unit = { Text(text = "回到房间") }

    @JvmField
    var closeJournalText: @Composable RowScope.() -> Unit = { Text(text = "合上手记") }

    @JvmField
    var browseTitle: @Composable () -> Unit = { Text(text = "逛一逛") }

    @JvmField
    var backToShopText: @Composable RowScope.() -> Unit = { Text(text = "返回小店") }

    @JvmField
    var howToEarnText: @Composable RowScope.() -> Unit = { Text(text = "怎么获得") }

    /**
     * The LazyItemScope receiver means this is passed as a lazy list item body, for example
     * item(content = noFurnitureItem).
     */
    @JvmField
    var noFurnitureItem: @Composable LazyItemScope.() -> Unit = {
        MessageText("还没带回新家具。先点一件，看看它放在房间里的样子。")
    }

    @JvmField
    var closeText: @Composable RowScope.() -> Unit = { Text(text = "关闭") }

    /**
     * These retry labels only render text. The retry action itself comes from the slot's owner.
     */
    @JvmField
    var retryConfirmText: @Composable RowScope.() -> Unit = { Text(text = "重试确认刚才的操作") }

    @JvmField
    var retryLoadText: @Composable RowScope.() -> Unit = { Text(text = "重试读取") }
}
