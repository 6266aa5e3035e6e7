package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable private fun RowScope.GotItLabel() {
    Text("知道了")
}

@Composable private fun PartnerInviteCodeLabel() {
    Text("伴侣的邀请码")
}

/**
 * Invite codes are case-sensitive, so pasting is suggested over typing.
 */
@Composable private fun CaseSensitiveHint() {
    Text("区分大小写，建议直接粘贴。")
}

@Composable private fun RowScope.GotItButton() {
    Text("知道了")
}

@Composable private fun ReloginNotice() {
    // Tells the user that finishing forces re-login with the original account and clears local
    // drafts and the upload queue.
    Text("完成后需要用原账号重新登录。本机未提交的草稿和待上传队列会清除，请先保存草稿并完成上传；手机原图不受影响。", Modifier.fillMaxWidth().padding(14.dp), style = MaterialTheme.typography.bodyMedium)
}
