/*
 * Three dialogs handle pairing against AppModel: creating an invite, joining with a partner's
 * code, and unpairing. Each reads the member list from model.state and treats two or more members
 * as paired. Join and unpair keep a local review flag, so the first press of the main button only
 * switches to a review screen and the second press calls model.joinPairing or model.unpair. The
 * dismiss button first steps back from review and only then closes. A local in-flight flag
 * together with model.busy disables the buttons; the result callback clears that flag and then
 * either notifies the caller or shows the message, with a fixed text when the message is blank.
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONObject

/**
 * These private label composables keep repeated strings in one place, and the RowScope receiver
 * means the button labels can only be called inside a button's content lambda.
 */
@Composable private fun RowScope.GotItLabel() {
    Text("知道了")
}

@Composable private fun PartnerInviteCodeLabel() {
    Text("伴侣的邀请码")
}

@Composable private fun CaseSensitiveHint() {
    Text("区分大小写，建议直接粘贴。")
}

@Composable private fun RowScope.GotItButton() {
    Text("知道了")
}

/**
 * Padding and bodyMedium style are applied here, so the invite form places it without passing a
 * modifier.
 */
@Composable private fun ReloginNotice() {
    Text("完成后需要用原账号重新登录。本机未提交的草稿和待上传队列会清除，请先保存草稿并完成上传；手机原图不受影响。", Modifier.fillMaxWidth().padding(14.dp), style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun PairingJoinDialog(model: AppModel, close: () -> Unit, connected: () -> Unit) {
    // spaceId only serves as a remember key: when the user or the space changes, the typed code
    // and the review step start over.
    val spaceId = identity(model.state.obj("space"))
    // With two or more members the body shows only a notice, and the confirm slot becomes a plain
    // return button.
    val paired = model.state.items("members").size >= 2
    var code by remember(model.userId, spaceId) { mutableStateOf("") }
    var confirmed by remember(model.userId, spaceId) { mutableStateOf(false) }
    // joining and joinError are not keyed, so they survive a change of user or space within the
    // same composition.
    var joining by remember { mutableStateOf(false) }
    var joinError by remember { mutableStateOf("") }
    // Either the app-wide busy flag or this dialog's own request disables the field and both
    // buttons.
    val dialogBusy = model.busy || joining
    // Outside taps and back close the dialog, except while a join is in flight, so the dialog
    // stays up until the result arrives.
    AlertDialog(
        onDismissRequest = { if (!joining) close() },
        confirmButton = {
            // The first press only asks for confirmation; the second one joins.
            if (paired) TextButton({ close() }) { Text("返回") } else TextButton({
                // Each press clears the previous error before doing anything else.
                joinError = ""
                // The button is enabled only with a non-blank code and no pending work, so a blank
                // code never reaches the review step.
                if (!confirmed) confirmed = true else {
                    joining = true
                    // The code is trimmed before sending, so pasted leading or trailing spaces are
                    // dropped; the review screen shows the same trimmed text.
                    model.joinPairing(code.trim()) { ok, message ->
                        joining = false
                        if (ok) {
                            // On success the typed code is cleared before the caller's connected
                            // callback runs; on failure the dialog stays on the review step.
                            code = ""
                            connected()
                        } else joinError = message.ifBlank { "暂时没能配对，请重试。" }
                    }
                }
            }, enabled = !dialogBusy && code.isNotBlank()) {
                // In-flight text takes precedence over review text, which takes precedence over
                // the first-step text.
                Text(
                    when {
                        joining -> "配对中…"
                        confirmed -> "确认配对"
                        else -> "下一步"
                    }
                )
            }
        },
        dismissButton = {
            if (!paired) {
                TextButton(
                    {
                        // From review, this returns to the input with the typed code kept; from
                        // the input, it closes the dialog.
                        if (confirmed) {
                            confirmed = false
                            joinError = ""
                        } else {
                            close()
                        }
                    },
                    enabled = !dialogBusy
                ) { Text(if (confirmed) "返回修改" else "返回") }
            }
        },
        title = { Text(if (confirmed) "确认与伴侣配对？" else "我有邀请码") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                // The body shows one of three screens: the paired notice, a review of the trimmed
                // code with its consequences, or the input field.
                if (paired) {
                    MessageText("你已经完成配对。需要先解除当前配对，才能重新配对。")
                } else if (confirmed) {
                    Text("请核对这是伴侣发来的邀请码：")
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer) {
                        Text(
                            code.trim(),
                            Modifier
                                .fillMaxWidth()
                                .padding(14.dp),
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    Text("配对后仍使用当前账号，不需要重新注册。")
                    Text("双方现有内容各自保留在个人历史空间，仅各自可以在设置中导出备份，不会分享给新的伴侣。")
                    Text("新的共同空间从头开始，宠物和金币也会重新开始；旧照片、记录和进度不会合并进来。")
                    PairingSessionNotice()
                } else {
                    Text("使用已经登录的账号配对，不需要再注册一次。请让伴侣在自己的空间设置邀请码，再把它发给你。")
                    // Editing the code also clears the last error; an ASCII keyboard and monospace
                    // text are set for code entry.
                    OutlinedTextField(
                        code,
                        { code = it; joinError = "" },
                        Modifier.fillMaxWidth(),
                        enabled = !dialogBusy,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                        label = { PartnerInviteCodeLabel() },
                        supportingText = { Text("对方生成邀请码后，把完整码发给你。") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
                    )
                }
                // The error line and the progress notice appear below whichever screen is shown.
                if (joinError.isNotBlank()) Text(
                    joinError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                if (joining) MessageText("正在确认配对，请稍候…")
            }
        }
    )
}

@Composable
fun PairingUnpairDialog(model: AppModel, close: () -> Unit, disconnected: () -> Unit) {
    val spaceId = identity(model.state.obj("space"))
    val paired = model.state.items("members").size >= 2
    // The partner is the first member that is not the current user.
    val partner = model.state.items("members")
        .firstOrNull { identity(it) != model.userId }
    // A missing partner and a blank display_name both fall back to the generic name, so the title
    // and body always have a name.
    val partnerName = partner?.text("display_name").orEmpty().ifBlank { "伴侣" }
    // confirming resets when the user or space changes; unpairing and unpairError do not.
    var confirming by remember(model.userId, spaceId) { mutableStateOf(false) }
    var unpairing by remember { mutableStateOf(false) }
    var unpairError by remember { mutableStateOf("") }
    val dialogBusy = model.busy || unpairing
    AlertDialog(
        onDismissRequest = { if (!unpairing) close() },
        confirmButton = {
            if (!paired) TextButton({ close() }) { Text("返回") } else TextButton({
                // This uses the same two-press pattern as joining: the first press only sets
                // confirming, and the second calls model.unpair.
                unpairError = ""
                if (!confirming) confirming = true else {
                    unpairing = true
                    model.unpair { ok, message ->
                        unpairing = false
                        // Only success reaches disconnected; on failure confirming stays set, so
                        // one more press retries right away.
                        if (ok) disconnected()
                        else unpairError = message.ifBlank { "解除未确认，请重试。" }
                    }
                }
            }, enabled = !dialogBusy) {
                // The label uses the error colour at every step, including the first press.
                Text(
                    text = if (unpairing) "处理中…" else if (confirming) "确认解除" else "继续",
                    color = MaterialTheme.colorScheme.error
                )
            }
        },
        dismissButton = {
            if (paired) {
                TextButton(
                    {
                        if (confirming) {
                            confirming = false
                            unpairError = ""
                        } else {
                            close()
                        }
                    },
                    enabled = !dialogBusy
                ) { Text(if (confirming) "返回" else "取消") }
            }
        },
        title = { Text(if (confirming) "确认解除与${partnerName}的配对？" else "解除配对") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                // When not paired, the body shows only a notice, the confirm button just closes,
                // and there is no dismiss button.
                if (!paired) MessageText("当前已经没有配对关系。")
                else {
                    Text("解除后，你和${partnerName}将不再配对。")
                    Text("双方各自保留一份已有的照片、记录、纪念日和宠物进度，之后各自的更改互不影响。账号和头像仍保留。")
                    Text("未完成的问答和游戏会结束，不再继续结算奖励。以后可以用邀请码重新配对。")
                    Text("重新配对时，旧内容转为各自的个人历史空间，可在设置中导出；新的共同空间从头开始。")
                    PairingSessionNotice()
                    // The draft reminder appears only on the confirmation step.
                    if (confirming) {
                        Text(
                            "请确认已经保存好需要保留的草稿。",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
                if (unpairError.isNotBlank()) Text(
                    unpairError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                if (unpairing) MessageText("正在解除配对，请稍候…")
            }
        }
    )
}

@Composable
private fun PairingSessionNotice() {
    // This notice is shared by the join review screen and the unpair text.
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer) {
        Text(
            "如果有未发送的图片或语音，建议先回到上一步留在页面中，确认上传或清除后再继续。",
            Modifier.padding(10.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Sets (a typed code) or generates an invite code through createInvite and shows it for the
 * partner, who signs up with "我有邀请码". The other way round, "我有邀请码" here joins the
 * partner's nest with this account. An already paired user is told so.
 */
@Composable
fun InvitePartnerDialog(model: AppModel, close: () -> Unit) {
    val paired = model.state.items("members").size >= 2
    // customCode and invite reset only when the user changes, so a created code stays on screen
    // until the dialog leaves composition or the user switches.
    var customCode by remember(model.userId) { mutableStateOf("") }
    var invite by remember(model.userId) { mutableStateOf<JSONObject?>(null) }
    var inviteError by remember { mutableStateOf("") }
    var joining by remember { mutableStateOf(false) }
    // While joining, this dialog is replaced by PairingJoinDialog: dismissing that dialog returns
    // here, and connecting closes both; returning its Unit result ends this composable early.
    if (joining) return PairingJoinDialog(model, { joining = false }) { joining = false; close() }
    AlertDialog(
        onDismissRequest = { if (!model.busy) close() },
        confirmButton = {
            if (paired) TextButton({ close() }) { GotItLabel() }
            else if (invite != null) TextButton({ close() }) { GotItButton() }
            else TextButton({
                // A blank customCode is passed as is, and the label then offers random generation;
                // a non-null result swaps the form for the code and turns the button into a close
                // button.
                inviteError = ""
                model.createInvite(customCode) { result, message ->
                    if (result != null) invite = result else inviteError = message.ifBlank { "暂时没能生成邀请码，请重试。" }
                }
            }, enabled = !model.busy) { Text(if (customCode.isBlank()) "随机生成邀请码" else "使用这个邀请码") }
        },
        dismissButton = { if (!paired) TextButton({ joining = true }, enabled = !model.busy) { Text("我有邀请码") } },
        title = { Text("邀请另一半 / 输入邀请码") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(13.dp)) {
                // Copying the delegated state into a local val allows the smart cast to non-null
                // below, which a by-delegated var cannot get.
                val shown = invite
                if (paired) MessageText("你们已经配对。需要先解除当前配对，才能重新邀请。")
                else if (shown != null) {
                    Text("把邀请码发给伴侣，注册时选择「我有邀请码」填写：")
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer) {
                        Text(shown.text("code"), Modifier.fillMaxWidth().padding(14.dp), fontFamily = FontFamily.Monospace)
                    }
                    CaseSensitiveHint()
                    MessageText("24 小时内有效，只能使用一次。")
                } else {
                    MessageText("自己设置一个邀请码，或留空随机生成。新的邀请码会替换之前未使用的。")
                    OutlinedTextField(customCode, { customCode = it; inviteError = "" }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("自定义邀请码（可选）") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii))
                    CaseSensitiveHint()
                    MessageText("已有伴侣发来的邀请码？选择「我有邀请码」，用当前账号加入。")
                    ReloginNotice()
                }
                if (inviteError.isNotBlank()) Text(inviteError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}
