/*
 * Shows the settings dialog, where the user edits the nickname, the space name and the together
 * date, and reaches pairing, the website, reminders, export and logout. Space edits are held in
 * local Compose state, next to the last saved values and a revision number. A save sends only the
 * changed fields with that revision, and the response updates the saved copies. When model.state
 * carries a different space revision, the dialog offers to load the new values while keeping
 * fields the user has edited. Boolean flags open the sub-dialogs, which are drawn after the main
 * Dialog, and each one clears its own flag when it closes.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Row content is kept as a value so it can be passed as a button's content; the close button in
 * the title row uses this one.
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

@Composable
fun SettingsDialog(
    model: AppModel,
    onExport: () -> Unit,
    onExportArchive: (String) -> Unit,
    close: () -> Unit
) {
    // remember keeps these values across recompositions, so they are read from model.state only
    // when the dialog first enters composition. Later state changes reach them only through the
    // revision check below or a save response.
    var memberName by remember { mutableStateOf(text(obj(model.state, "user"), "display_name")) }
    var spaceName by remember { mutableStateOf(text(obj(model.state, "space"), "name")) }
    // savedSpaceName and savedTogether hold the last values taken from the server; comparing each
    // field with its saved copy shows which fields the user has changed.
    var savedSpaceName by remember { mutableStateOf(text(obj(model.state, "space"), "name")) }
    var together by remember { mutableStateOf(text(obj(model.state, "space"), "together_date")) }
    var savedTogether by remember { mutableStateOf(text(obj(model.state, "space"), "together_date")) }
    // Revision of the space that these edits are based on, sent with each save; a missing revision
    // counts as 1.
    var spaceRevision by remember { mutableIntStateOf(obj(model.state, "space").optInt("revision", 1)) }
    // Each flag shows one sub-dialog drawn after the main Dialog, and the callback passed to that
    // sub-dialog resets the flag.
    var inviteDialog by remember { mutableStateOf(false) }; var pairDialog by remember { mutableStateOf(false) }; var archiveDialog by remember { mutableStateOf(false) }; var websiteDialog by remember { mutableStateOf(false) }
    var localLogoutConfirm by remember { mutableStateOf(false) }
    // The granted flag from the permission request becomes the reminder setting, so a denial
    // leaves reminders off and sets a message.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        model.reminders = it
        if (!it) model.message = "未授予通知权限，其他功能仍可正常使用。"
    }
    Dialog(close) {
        Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 4.dp) {
            // heightIn caps the card at 720dp, and verticalScroll lets the content scroll inside
            // it.
            Column(Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text("我们的小窝", style = MaterialTheme.typography.titleLarge)
                    TextButton({ close() }, content = closeButtonLabel)
                }
                Field(memberName, { memberName = it }, "我的昵称")
                // The nickname is trimmed before it is sent; a blank or whitespace-only name, or a
                // busy model, disables the button.
                OutlinedButton({ model.mutate("/auth/me", "PATCH", json("display_name" to memberName.trim())) }, enabled = memberName.isNotBlank() && !model.busy, content = saveNicknameLabel)
                Field(spaceName, { spaceName = it }, "空间名字")
                Field(together, { together = it }, "在一起的日期 YYYY-MM-DD")
                val space = obj(model.state, "space")
                // The space was changed elsewhere; offer to load the newer values, keeping unsaved edits.
                if (space.optInt("revision", 1) != spaceRevision) {
                    MessageText("空间资料已有更新：${text(space, "name")} · ${text(space, "together_date")}")
                    // A field takes the newer server value only if the user has not edited it,
                    // that is, if its text still equals the saved copy. The saved copies and the
                    // revision always move to the newer values, so kept edits still count as
                    // dirty. Example: saved name A, typed B, server now C: the field stays B, and
                    // the saved copy becomes C.
                    TextButton({ val newName = text(space, "name"); val newTogether = text(space, "together_date"); if (spaceName == savedSpaceName) spaceName = newName; if (together == savedTogether) together = newTogether; savedSpaceName = newName; savedTogether = newTogether; spaceRevision = space.optInt("revision", 1) }) { Text("加载并放弃我的修改") }
                }
                val validTogether = validDate(together)
                // dirty is true when either field differs from its saved copy; saving also needs a
                // nonblank name and a together date that validDate accepts.
                val dirty = spaceName != savedSpaceName || together != savedTogether
                PrimaryAction("保存空间资料", !model.busy && spaceName.isNotBlank() && validTogether && dirty) {
                    // The body always carries the base revision, plus only the fields that differ
                    // from their saved copies.
                    val body = json("revision" to spaceRevision)
                    // The text is captured at send time, so the response handler can tell whether
                    // the user typed more while the request was in flight.
                    val oldName = spaceName; val oldTogether = together
                    if (spaceName != savedSpaceName) body.put("name", spaceName.trim())
                    if (together != savedTogether) body.put("together_date", together)
                    model.mutate("/space", "PATCH", body) { resp ->
                        val newName = text(resp, "name"); val newTogether = text(resp, "together_date")
                        // A field is overwritten with the server's value only if it still holds
                        // what was sent; typing done after the send is left in place.
                        if (spaceName == oldName) spaceName = newName
                        if (together == oldTogether) together = newTogether
                        savedSpaceName = newName; savedTogether = newTogether
                        // When the response has no revision, the local revision is advanced by
                        // one.
                        spaceRevision = resp.optInt("revision", spaceRevision + 1)
                    }
                }
                HorizontalDivider()
                // Two or more members in the state count as paired.
                val paired = items(model.state,"members").size >= 2
                Text("伴侣连接", style = MaterialTheme.typography.titleMedium)
                if (paired) {
                    // The partner is the first member whose identity differs from the current
                    // user; a missing or blank name falls back to a generic label.
                    val partner = items(model.state, "members").firstOrNull { identity(it) != model.userId }?.let { text(it, "display_name") }.orEmpty()
                    MessageText("已与${partner.ifBlank { "另一半" }}配对")
                    TextButton({ pairDialog = true }, enabled = !model.busy) { Text("查看或解除配对") }
                } else {
                    MessageText("目前还未配对。你可以设置邀请码，也可以用已有账号和伴侣配对。")
                    OutlinedButton({ inviteDialog = true }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("设置或查看邀请码") }
                }
                HorizontalDivider()
                Text("我们的恋爱网站", style = MaterialTheme.typography.titleMedium)
                MessageText("把愿意分享的片段，整理成网站里的照片回忆。")
                OutlinedButton({ websiteDialog = true }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("选择要放进网站的照片") }
                HorizontalDivider()
                // On API 33 and above, switching reminders on first requests POST_NOTIFICATIONS,
                // and the launcher callback stores the result. Switching off, or any change on
                // older versions, stores the value directly.
                ChoiceRow("本机每日与纪念日提醒", model.reminderEnabled, { enabled -> if (enabled && Build.VERSION.SDK_INT >= 33) launcher.launch(Manifest.permission.POST_NOTIFICATIONS) else model.reminders = enabled })
                MessageText("每天约 20:00 提醒回答问题；纪念日提前 1 天及当天约 09:00 提醒。需先同步日程，省电或强行停止可能延迟，关闭开关即可取消。")
                OutlinedButton(onExport, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("导出当前日记") }
                MessageText("导出文件含私密记录，请保存到你信任的位置。")
                OutlinedButton({ archiveDialog = true }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("导出或抹除空间") }
                MessageText("版本 0.4.0 · 账号 ${text(obj(model.state,"user"),"username")}")
                // logout runs before close; like the other actions, this button is disabled while
                // the model is busy.
                TextButton({ model.logout(); close() }, enabled = !model.busy) { Text("退出登录") }
                TextButton({ localLogoutConfirm = true }, enabled = !model.busy) { Text("仅清除本机登录状态") }
            }
        }
    }
    if (inviteDialog) InvitePartnerDialog(model) { inviteDialog = false }
    // The first callback only hides the pairing dialog; the second also closes this settings
    // dialog.
    if (pairDialog) PairingUnpairDialog(model, { pairDialog = false }) { pairDialog = false; close() }
    if (archiveDialog) ArchiveSpacesDialog(model, onExportArchive) { archiveDialog = false }
    if (websiteDialog) WebsiteDialog(model) { websiteDialog = false }
    // Confirming calls localLogout and then closes both the confirmation and the settings dialog;
    // cancelling only hides the confirmation.
    if (localLogoutConfirm) ConfirmDialog("仅清除本机登录", "本机私密缓存和凭证会被清除。由于未连接服务，服务端会话暂时不会撤销。", { model.localLogout(); localLogoutConfirm=false; close() }, { localLogoutConfirm=false })
}

/** The reminders switch's form of setReminders: the stored choice, set through the scheduler. */
var AppModel.reminders: Boolean
    get() = reminderEnabled
    set(value) = setReminders(value)
