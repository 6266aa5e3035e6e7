package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 头像编辑区的几段 Compose lambda。 */
object ComposableSingletonsAvatarEditor {
    /**
     * Each lambda is built once with the object, and its getter below returns that same instance,
     * so a composable receiving it gets an equal parameter on every recomposition.
     */
    private val cameraIcon: @Composable () -> Unit = {
        AvatarCamera(Modifier.padding(4.dp))
    }

    /**
     * The Box has no size modifier, so it wraps the text; the centring only shows when the parent
     * imposes a larger minimum size.
     */
    private val addBadge: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center,
            content = {
                Text("+", style = MaterialTheme.typography.labelMedium)
            }
        )
    }

    private val refreshIcon: @Composable () -> Unit = {
        LineSymbol("refresh", modifier = Modifier.size(22.dp))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * straight in as button content.
     */
    private val gotItText: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    private val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    private val repickText: @Composable RowScope.() -> Unit = {
        Text("重新选一张")
    }

    private val pickFromPhoneText: @Composable RowScope.() -> Unit = {
        Text("从手机选照片")
    }

    private val resetToDefaultAvatarText: @Composable RowScope.() -> Unit = {
        Text("恢复默认头像")
    }

    private val resetToDefaultText: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }

    /**
     * Same label as cancelText but a separate instance, so editing one leaves the other unchanged.
     */
    private val resetCancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    private val resetDialogTitle: @Composable () -> Unit = {
        Text("恢复默认头像？")
    }

    private val resetDialogMessage: @Composable () -> Unit = {
        Text("只会移除你的头像，手机里的照片会保留。")
    }

    internal val cameraIconLambda: @Composable () -> Unit
        get() = cameraIcon

    internal val addBadgeLambda: @Composable () -> Unit
        get() = addBadge

    internal val refreshIconLambda: @Composable () -> Unit
        get() = refreshIcon

    internal val gotItTextLambda: @Composable RowScope.() -> Unit
        get() = gotItText

    internal val cancelTextLambda: @Composable RowScope.() -> Unit
        get() = cancelText

    internal val repickTextLambda: @Composable RowScope.() -> Unit
        get() = repickText

    internal val pickFromPhoneTextLambda: @Composable RowScope.() -> Unit
        get() = pickFromPhoneText

    internal val resetToDefaultAvatarTextLambda: @Composable RowScope.() -> Unit
        get() = resetToDefaultAvatarText

    internal val resetToDefaultTextLambda: @Composable RowScope.() -> Unit
        get() = resetToDefaultText

    internal val resetCancelTextLambda: @Composable RowScope.() -> Unit
        get() = resetCancelText

    internal val resetDialogTitleLambda: @Composable () -> Unit
        get() = resetDialogTitle

    internal val resetDialogMessageLambda: @Composable () -> Unit
        get() = resetDialogMessage
}
