/*
 * Holds fixed Compose content lambdas that render the Chinese labels, dialog titles and empty-list
 * placeholders of the tasks screen. Each is a val on an object, so it is built once, and callers
 * get the same lambda on every recomposition. The receiver decides where each one fits: RowScope
 * ones suit Row-based slots such as a Material Button's content, LazyItemScope ones go inside lazy
 * list items, and plain ones suit slots without a receiver.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the tasks screen that capture no state.
 */
@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsTasksScreen {
    internal val addWishText: @Composable RowScope.() -> kotlin.Unit = {
        Text("添愿望")
    }

    internal val recordSomethingText: @Composable RowScope.() -> kotlin.Unit = {
        Text("＋  记一件事")
    }

    /**
     * Passes a heading and a longer hint to TaskEmpty, for when there are no records.
     */
    internal val noRecordsItem: @Composable LazyItemScope.() -> kotlin.Unit = {
        TaskEmpty("从第一件事开始", "写下一次散步、一顿晚餐，或补记以前的一天。没有照片也可以。")
    }

    /**
     * Same shape as noRecordsItem, but for when there are no tasks.
     */
    internal val noTasksItem: @Composable LazyItemScope.() -> kotlin.Unit = {
        TaskEmpty("把想做的，先放在这里", "留给周末，也留给临时起意的某一天。")
    }

    internal val taskMoreText: @Composable RowScope.() -> kotlin.Unit = {
        Text("更多")
    }

    internal val editTaskText: @Composable () -> kotlin.Unit = {
        Text("编辑这件小事")
    }

    internal val recordThisTimeText: @Composable RowScope.() -> kotlin.Unit = {
        Text("记下这次")
    }

    internal val keepText: @Composable RowScope.() -> kotlin.Unit = {
        Text("保留")
    }

    internal val deleteRecordTitle: @Composable () -> kotlin.Unit = {
        Text("删除这次记录？")
    }

    internal val cancelText: @Composable RowScope.() -> kotlin.Unit = {
        Text("取消")
    }

    internal val keepMyInputText: @Composable RowScope.() -> kotlin.Unit = {
        Text("已核对，保留我的输入")
    }

    internal val closeText: @Composable RowScope.() -> kotlin.Unit = {
        Text("关闭")
    }

    /**
     * Shows the same text as taskMoreText but is a separate instance, so changing one label leaves
     * the other as it is.
     */
    internal val recordMoreText: @Composable RowScope.() -> kotlin.Unit = {
        Text("更多")
    }

    internal val editRecordText: @Composable () -> kotlin.Unit = {
        Text("编辑记录")
    }

    internal val deleteRecordText: @Composable () -> kotlin.Unit = {
        Text("删除记录")
    }

    internal val doAgainText: @Composable RowScope.() -> kotlin.Unit = {
        Text("再做一次，另记一篇")
    }

    internal val publishToWebsiteText: @Composable RowScope.() -> kotlin.Unit = {
        Text("整理到恋爱网站")
    }

    /**
     * Repeats the label of closeText and is independent of it in the same way.
     */
    internal val recordCloseText: @Composable RowScope.() -> kotlin.Unit = {
        Text("关闭")
    }

    internal val legacyPendingTitle: @Composable () -> kotlin.Unit = {
        Text("旧版待确认的小事")
    }
}
