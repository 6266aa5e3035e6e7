package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label has the RowScope receiver that Material3 button content slots expect, so it can be
 * passed directly as the content argument without a wrapping lambda.
 */
val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

val saveNicknameLabel: @Composable RowScope.() -> Unit = {
    Text("保存昵称")
}

val keepInputLabel: @Composable RowScope.() -> Unit = {
    Text("保留输入，按最新版本继续编辑")
}

val unpairLabel: @Composable RowScope.() -> Unit = {
    Text("解除配对")
}

val inviteLabel: @Composable RowScope.() -> Unit = {
    Text("邀请另一半 / 输入邀请码")
}

val openWebsiteLabel: @Composable RowScope.() -> Unit = {
    Text("打开与管理网站")
}

val exportLabel: @Composable RowScope.() -> Unit = {
    Text("导出照片与记录")
}

val historySpaceLabel: @Composable RowScope.() -> Unit = {
    Text("历史空间")
}

val logoutLabel: @Composable RowScope.() -> Unit = {
    Text("退出登录并撤销本次会话")
}

val offlineLogoutLabel: @Composable RowScope.() -> Unit = {
    Text("无法联网？仅清除本机登录")
}
