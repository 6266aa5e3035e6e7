package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the tasks screen that capture no state.
 */
@Suppress("ktlint:standard:property-naming")
object `ComposableSingletonsTasksScreen` {
    /**
     * Each value is built once when the object loads, so every caller gets the same instance. An
     * unchanged lambda argument lets Compose skip recomposing the slot it fills. The RowScope
     * receiver fits row-content slots such as Material3 button content.
     */
    internal val `lambda-1`: @Composable RowScope.() -> kotlin.Unit = {
        Text("添愿望")
    }

    internal val `lambda-2`: @Composable RowScope.() -> kotlin.Unit = {
        Text("＋  记一件事")
    }

    /**
     * The LazyItemScope receiver means this can only be emitted as a lazy list item, not in an
     * arbitrary slot.
     */
    internal val `lambda-3`: @Composable LazyItemScope.() -> kotlin.Unit = {
        TaskEmpty("从第一件事开始", "写下一次散步、一顿晚餐，或补记以前的一天。没有照片也可以。")
    }

    internal val `lambda-4`: @Composable LazyItemScope.() -> kotlin.Unit = {
        TaskEmpty("把想做的，先放在这里", "留给周末，也留给临时起意的某一天。")
    }

    internal val `lambda-5`: @Composable RowScope.() -> kotlin.Unit = {
        Text("更多")
    }

    /**
     * No receiver, so this fits slots typed as a plain composable.
     */
    internal val `lambda-6`: @Composable () -> kotlin.Unit = {
        Text("编辑这件小事")
    }

    internal val `lambda-7`: @Composable RowScope.() -> kotlin.Unit = {
        Text("记下这次")
    }

    internal val `lambda-8`: @Composable RowScope.() -> kotlin.Unit = {
        Text("保留")
    }

    internal val `lambda-9`: @Composable () -> kotlin.Unit = {
        Text("删除这次记录？")
    }

    internal val `lambda-10`: @Composable RowScope.() -> kotlin.Unit = {
        Text("取消")
    }

    internal val `lambda-11`: @Composable RowScope.() -> kotlin.Unit = {
        Text("已核对，保留我的输入")
    }

    internal val `lambda-12`: @Composable RowScope.() -> kotlin.Unit = {
        Text("关闭")
    }

    internal val `lambda-13`: @Composable RowScope.() -> kotlin.Unit = {
        Text("更多")
    }

    internal val `lambda-14`: @Composable () -> kotlin.Unit = {
        Text("编辑记录")
    }

    internal val `lambda-15`: @Composable () -> kotlin.Unit = {
        Text("删除记录")
    }

    internal val `lambda-16`: @Composable RowScope.() -> kotlin.Unit = {
        Text("再做一次，另记一篇")
    }

    internal val `lambda-17`: @Composable RowScope.() -> kotlin.Unit = {
        Text("整理到恋爱网站")
    }

    internal val `lambda-18`: @Composable RowScope.() -> kotlin.Unit = {
        Text("关闭")
    }

    internal val `lambda-19`: @Composable () -> kotlin.Unit = {
        Text("旧版待确认的小事")
    }
}
