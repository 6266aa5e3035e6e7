/*
 * Holds a set of fixed Compose content lambdas for the album screens, each drawing a constant
 * label, empty-state message, symbol or spacer. None of them captures outer values, so each one
 * stays a single shared instance that callers can pass into slots instead of building a new lambda
 * on every recomposition. The receiver type of each value decides which slot it fits: RowScope
 * ones go where row content is expected, LazyItemScope ones become lazy list item content, and
 * plain ones fill receiver-less slots. Nothing here holds mutable state, so the values can be read
 * in any order.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value is set up once, when the object is first accessed, so every read returns the same
 * lambda instance.
 */
internal object ComposableSingletonsAlbumsScreen {
    /**
     * Calls LineSymbol with two fixed string arguments; having no receiver, it can fill any plain
     * () -> Unit slot.
     */
    internal val backToAlbumsIcon: @Composable () -> Unit = {
        LineSymbol("back", "返回相册")
    }

    /**
     * Empty-state item for the pending-upload list: AlbumEmpty gets a short heading string
     * followed by a longer hint, and the LazyItemScope receiver means it can only be used as lazy
     * list item content.
     */
    internal val noUploadsItem: @Composable LazyItemScope.() -> Unit = {
        AlbumEmpty(
            "没有待上传的照片",
            "可以返回相册看看，也可以再选几张。"
        )
    }

    /**
     * No style is given, so the text takes whatever text style the enclosing component provides.
     */
    internal val removeFromUploadsText: @Composable RowScope.() -> Unit = {
        Text(
            "移出待上传"
        )
    }

    internal val pickMorePhotosText: @Composable RowScope.() -> Unit = {
        Text(
            "继续选择照片"
        )
    }

    internal val emptyTrashItem: @Composable LazyItemScope.() -> Unit = {
        AlbumEmpty(
            "回收站是空的",
            "移入回收站的照片会暂时保留在这里。"
        )
    }

    internal val albumInfoText: @Composable RowScope.() -> Unit = {
        Text(
            "相册信息"
        )
    }

    /**
     * This is the only label here with an explicit colour. It is read from the current
     * MaterialTheme at composition, so it follows theme changes.
     */
    internal val deleteAlbumText: @Composable RowScope.() -> Unit = {
        Text(
            "删除这本相册",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * These three labels have no receiver, so they suit slots typed () -> Unit rather than row
     * content.
     */
    internal val byAlbumText: @Composable () -> Unit = {
        Text("按相册")
    }

    internal val byExperienceText: @Composable () -> Unit = {
        Text("按经历")
    }

    internal val allPhotosText: @Composable () -> Unit = {
        Text("全部照片")
    }

    internal val linkFromAllPhotosText: @Composable RowScope.() -> Unit = {
        Text(
            "从全部照片中关联小事  ›"
        )
    }

    internal val unlinkedPhotosText: @Composable RowScope.() -> Unit = {
        Text(
            "未关联经历的照片，在全部照片里  ›"
        )
    }

    internal val allPhotosOrderNote: @Composable LazyItemScope.() -> Unit = {
        MessageText(
            "按上传时间整理，补记经历不会改变这里的顺序。"
        )
    }

    internal val noPhotosItem: @Composable LazyItemScope.() -> Unit = {
        AlbumEmpty(
            "第一张，留给今天",
            "散步时的天空，吃到的甜点，或是一张合照。"
        )
    }

    /**
     * Emits only a 12 dp vertical gap as a list item, which spaces the lazy list without needing a
     * wrapper.
     */
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    internal val backToAlbumsText: @Composable RowScope.() -> Unit = {
        Text(
            "返回相册"
        )
    }

    internal val recordGoneTitle: @Composable () -> Unit = {
        Text(
            "这次记录已不在这里"
        )
    }

    internal val recordGoneText: @Composable () -> Unit = {
        Text(
            "可以回到相册继续看照片。"
        )
    }

    internal val keepPhotoText: @Composable RowScope.() -> Unit = {
        Text(
            "保留照片"
        )
    }

    internal val moveToTrashTitle: @Composable () -> Unit = {
        Text(
            "移入回收站？"
        )
    }

    internal val keepText: @Composable RowScope.() -> Unit = {
        Text(
            "保留"
        )
    }

    internal val viewRecordText: @Composable RowScope.() -> Unit = {
        Text(
            "看这次记录  ›"
        )
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(
            "关闭"
        )
    }

    internal val moreText: @Composable RowScope.() -> Unit = {
        Text(
            "更多"
        )
    }

    internal val editCaptionText: @Composable () -> Unit = {
        Text("编辑备注")
    }

    internal val moveToTrashText: @Composable () -> Unit = {
        Text("移入回收站")
    }

    internal val previousText: @Composable RowScope.() -> Unit = {
        Text(
            "上一张"
        )
    }

    internal val nextText: @Composable RowScope.() -> Unit = {
        Text(
            "下一张"
        )
    }

    internal val linkToMyTaskText: @Composable RowScope.() -> Unit = {
        Text(
            "关联到我写过的小事  +"
        )
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(
            "取消"
        )
    }

    internal val captionTitle: @Composable () -> Unit = {
        Text("照片备注")
    }

    internal val keepMyInputText: @Composable RowScope.() -> Unit = {
        Text(
            "已核对，保留我的输入"
        )
    }

    /**
     * The newline puts the failure message and the retry hint on separate lines, and bodySmall
     * overrides the inherited text style.
     */
    internal val loadFailedRetryText: @Composable RowScope.() -> Unit = {
        Text(
            text = "加载失败\n点击重试",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
