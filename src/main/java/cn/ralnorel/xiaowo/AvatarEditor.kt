/*
 * Shows the signed-in user's avatar next to a partner's avatar, and opens either an editor for the
 * user's own photo or a read-only viewer for the partner's. MemberAvatar loads a member's photo
 * through model.avatar, keyed by account, session, member id, avatar version and a retry count,
 * and falls back to a drawn default avatar. The editor runs the photo picker, decodes the chosen
 * photo in loadAvatarPhoto, shows a crop preview with a zoom slider, and saves, retries or removes
 * through the model. Every asynchronous result is checked against the editor's alive flag and the
 * account and session it was opened for before it touches editor state.
 */
package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import androidx.compose.foundation.layout.RowScope

/**
 * The one viewing state decides which dialog is shown below the row: it holds userId for the
 * editor, the partner's identity for the viewer, or null for neither. Both avatars pass retryOnTap
 * = false because the surrounding clickable Box already takes the tap.
 */
@Composable
fun CoupleAvatars(model: AppModel, members: List<JSONObject>, invite: () -> Unit) {
    val userId = model.userId
    // If the member list does not contain the current user, the user object from model.state is
    // shown instead, so the left avatar is never empty.
    val me = members.firstOrNull { it.identity() == userId } ?: model.state.obj("user")
    // This is the first member whose identity differs from userId. If there is no such member, the
    // right slot turns into an invite button with a plus badge.
    val partner = members.firstOrNull { it.identity() != userId }
    // The selection is keyed by account and session so it is not carried
    // into another account/session composition.
    val viewing = remember(userId, model.token) { mutableStateOf<String?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(51.dp).clickable(role = Role.Button, onClickLabel = "更换我的头像") { viewing.value = userId }, Alignment.TopStart) {
            MemberAvatar(model, me, false, Modifier.size(48.dp).align(Alignment.TopStart), "我的头像", false)
            Surface(Modifier.size(19.dp).align(Alignment.BottomEnd), CircleShape, MaterialTheme.colorScheme.primary, border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.surface)) {
                AvatarCamera(Modifier.padding(3.5.dp))
            }
        }
        AvatarHeart(Modifier.size(12.dp))
        Box(Modifier.size(51.dp).clickable(role = Role.Button, onClickLabel = if (partner == null) "邀请另一半" else "查看另一半头像") {
            if (partner == null) invite() else viewing.value = partner.identity()
        }, Alignment.TopStart) {
            // With a null member the version is blank, so MemberAvatar never starts a load and
            // draws the partner-style default avatar.
            MemberAvatar(model, partner, true, Modifier.size(48.dp).align(Alignment.TopEnd), if (partner == null) "等待另一半加入" else "${partner.text("display_name")}的头像", false)
            if (partner == null) {
                Surface(Modifier.size(19.dp).align(Alignment.BottomEnd), CircleShape, MaterialTheme.colorScheme.secondary, border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.surface)) {
                    LineSymbol("plus", modifier = Modifier.padding(3.5.dp))
                }
            }
        }
    }
    // Wrapping the editor in key(userId, token) discards its remembered bitmap, crop and flags
    // when the account or session changes. The viewer opens only while a partner with the viewed
    // identity is still in the member list.
    if (viewing.value == userId && userId.isNotBlank()) key(userId, model.token) { AvatarEditor(model, me) { viewing.value = null } }
    else if (viewing.value != null && partner != null && partner.identity() == viewing.value) AvatarViewer(model, partner) { viewing.value = null }
}

/**
 * A blank avatar_version means there is nothing to fetch, so the state stays all-false and the
 * default drawing is shown. A non-blank version starts in the loading state and resolves either to
 * a bitmap or to failed. Precedence is bitmap, then spinner, then the failed symbol, then the
 * default avatar.
 */
@Composable
fun MemberAvatar(model: AppModel, member: JSONObject?, partner: Boolean, modifier: Modifier, description: String, retryOnTap: Boolean = true) {
    val id = member?.identity().orEmpty()
    val version = member?.text("avatar_version").orEmpty()
    val hasAvatar = version.isNotBlank()
    // Reloading is tied to session, account, member, avatar version and retry count;
    // a change of any of them re-keys the group and cancels the running load.
    val token = model.token
    val account = model.userId
    // The retry counter is remembered outside the key group, against the same keys except itself.
    // Incrementing it therefore survives, while a new member, version or session resets it to 0.
    val retry = remember(token, account, id, version) { mutableIntStateOf(0) }
    // Bumping retry.intValue changes this key, so the produceState inside starts again from a
    // fresh loading state instead of reusing the failed one.
    key(model.token, model.userId, id, version, retry.intValue) {
        // Only hasAvatar is passed as key1 because the enclosing key already restarts the producer
        // when the token, account, id, version or retry count changes.
        val loaded by produceState(AvatarImageState(loading = hasAvatar), key1 = hasAvatar) {
            if (!hasAvatar) return@produceState
            try {
                val bytes = model.avatar(id, version)
                // No bytes (the load failed) counts as failed, like bytes that don't decode.
                val bitmap = withContext(Dispatchers.Default) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                value = AvatarImageState(bitmap, failed = bitmap == null)
            } catch (error: Exception) {
                // Cancellation from re-keying or leaving composition is rethrown so a load that
                // was dropped is not recorded as a failed avatar.
                if (error is CancellationException) throw error
                value = AvatarImageState(failed = true)
            }
        }
        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(if (partner) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.primaryContainer)
                .border(1.5.dp, MaterialTheme.colorScheme.surfaceContainerLowest, CircleShape)
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            val bitmap = loaded.bitmap
            if (bitmap != null) Image(
                bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            ) else if (loaded.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else if (loaded.failed) {
                // When retryOnTap is true, the whole circle becomes a button that bumps the retry
                // counter. Otherwise only a static refresh symbol is shown and the tap is left to
                // the caller.
                if (retryOnTap) IconButton(onClick = { retry.intValue += 1 }, modifier = Modifier.fillMaxSize().semantics { contentDescription = "头像未加载，点击重试" }, content = ComposableSingletonsAvatarEditor.refreshIconLambda)
                else LineSymbol("refresh", "头像未加载", Modifier.size(22.dp))
            }
            else DefaultAvatar(partner, Modifier.fillMaxSize())
        }
    }
}

/**
 * A read-only dialog that shows the partner's avatar at full dialog width, square, with
 * tap-to-retry turned on. The title falls back to "另一半" when display_name is blank.
 */
@Composable
private fun AvatarViewer(model: AppModel, member: JSONObject, close: () -> Unit) {
    AlertDialog(onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("关闭") } },
        title = { Text(member.text("display_name").ifBlank { "另一半" }) },
        text = { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            MemberAvatar(model, member, true, Modifier.fillMaxWidth().aspectRatio(1f), "另一半的头像")
            // Also show the quiet fallback for partners whose account has no photo.
            if (member.text("avatar_version").isBlank()) Text("等 TA 换上一张喜欢的照片", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } })
}

/**
 * The editor has three modes. With no picked photo it shows the current avatar with choose and
 * delete actions. With a photo it shows the crop preview, zoom slider, save and re-pick. When the
 * model reports a pending avatar change, the retry button replaces the save actions. While locked,
 * crop edits, re-pick and delete are disabled.
 */
@Composable
private fun AvatarEditor(model: AppModel, member: JSONObject, close: () -> Unit) {
    val account = model.userId
    val session = model.token
    val scope = rememberCoroutineScope()
    // This flag is cleared when the editor leaves composition. stillCurrent checks it so that late
    // picker, decode and save results do not write into an editor that is gone.
    val alive = remember { AtomicBoolean(true) }
    DisposableEffect(Unit) { onDispose { alive.set(false) } }
    val source = remember { mutableStateOf<Bitmap?>(null) }
    val crop = remember { mutableStateOf(AvatarCropPosition()) }
    val working = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val removePrompt = remember { mutableStateOf(false) }
    // Include account and token so a result which resolves exactly as the user
    // switches accounts cannot start on the next account when the activity
    // dispatch catches up.
    val picking = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pendingAvatarChange = model.pendingAvatarChange()
    // Busy merges this editor's own decode and save flags with the model's global busy flag. It
    // disables closing, the save buttons and dismissing the dialog.
    val busy = working.value || saving.value || model.busy
    val locked = busy || pendingAvatarChange
    // Results only apply while this editor is still shown for the same account and session.
    fun stillCurrent() = stillCurrent(alive, model, account, session)
    // The requester pair is cleared first so it cannot match a later result. A result is ignored
    // if the picker was cancelled (uri null), the pair differs from this editor's account and
    // session, the editor is stale, or a change is already pending or the model is busy.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val pending = picking.value; picking.value = null
        if (uri == null || pending != (account to session) || !stillCurrent() || model.pendingAvatarChange() || model.busy) return@rememberLauncherForActivityResult
        working.value = true; error.value = ""
        // working is set before the launch so the spinner and disabled controls appear at once.
        // loadAvatarPhoto resets it in its finally block.
        scope.launch { loadAvatarPhoto(uri, model, alive, account, session, source, crop, error, working) }
    }
    fun choosePhoto() {
        // The requester is recorded before the picker opens because the result callback compares
        // against this pair.
        picking.value = account to session
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    // A local shortcut that binds this editor's close, alive, account, session, saving and error
    // state to the top-level saved helper. It is used by both the retry callback and the remove
    // callback.
    fun saved(ok: Boolean, message: String) = saved(close, alive, model, account, session, saving, error, ok, message)
    // Back presses and taps outside close the dialog only while nothing is busy, which matches the
    // disabled ✕ button.
    Dialog({ if (!busy) close() }, DialogProperties(!busy, !busy, false)) {
        Surface(Modifier.fillMaxWidth().padding(24.dp).widthIn(max = 420.dp), shape = MaterialTheme.shapes.extraLarge) {
            Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (source.value == null) "我的头像" else "调整头像", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = close, enabled = !busy, contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp)) { Text("✕", maxLines = 1) }
                }
                val bitmap = source.value
                Box(Modifier.fillMaxWidth().widthIn(max = 288.dp), contentAlignment = Alignment.Center) {
                    if (bitmap == null) MemberAvatar(model, member, false, Modifier.fillMaxWidth().aspectRatio(1f), "我当前的头像")
                    else AvatarCropPreview(bitmap, crop.value, !locked) { crop.value = it }
                }
                if (bitmap != null) {
                    Text("拖动照片，留住你喜欢的角度", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("缩小", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        // Each zoom change within 1 to 3 is passed through bounded with the
                        // bitmap's size, so the stored crop is recomputed for the new zoom rather
                        // than kept as it was.
                        Slider(crop.value.zoom, { crop.value = crop.value.copy(zoom = it).bounded(bitmap.width, bitmap.height) }, Modifier.weight(1f), enabled = !locked, valueRange = 1f..3f)
                        Text("放大", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
                if (working.value) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Text("正在准备照片…", style = MaterialTheme.typography.bodySmall) }
                if (error.value.isNotBlank()) Text(error.value, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                if (pendingAvatarChange) {
                    Text("头像更新还未完成，继续保存即可。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // saving is set to true and the old error is cleared before model.retryAvatar
                    // runs. Its callback goes through saved, which receives the ok flag and
                    // message.
                    Button({ saving.value = true; error.value = ""; model.retryAvatar { ok, message -> saved(ok, message) } }, Modifier.fillMaxWidth().heightIn(48.dp), enabled = !busy) { Text(if (busy) "保存中…" else "继续保存") }
                } else if (bitmap != null) {
                    // The crop is read into position at tap time, so the coroutine saves exactly
                    // the framing the user saw when pressing the button.
                    Button({ saving.value = true; error.value = ""; val position = crop.value; scope.launch { saveAvatar(model, bitmap, position, alive, account, session, saving, error, close) } }, Modifier.fillMaxWidth().heightIn(48.dp), enabled = !busy) { Text(if (!saving.value && !model.busy) "保存头像" else "保存中…") }
                    TextButton(::choosePhoto, enabled = !locked) { Text("重新选择") }
                } else { Button(::choosePhoto, Modifier.fillMaxWidth().heightIn(48.dp), enabled = !busy) { LineSymbol("camera"); Text("选择照片", Modifier.padding(start = 6.dp)) }
                    // Delete is offered only when the member currently has an avatar version,
                    // because there is otherwise nothing to remove.
                    if (member.text("avatar_version").isNotBlank()) TextButton({ removePrompt.value = true }, enabled = !locked) { Text("删除头像") }
                }
            }
        }
    }
    // The confirm action closes the prompt, marks the editor as saving and calls
    // model.removeAvatar, with the result handled by saved. Confirm stays disabled while locked,
    // and the prompt can be dismissed only when not busy.
    if (removePrompt.value) AlertDialog({ if (!busy) removePrompt.value = false }, confirmButton = { TextButton({ removePrompt.value = false; saving.value = true; error.value = ""; model.removeAvatar { ok, message -> saved(ok, message) } }, enabled = !locked) { Text("删除", color = MaterialTheme.colorScheme.error) } }, dismissButton = { TextButton({ removePrompt.value = false }, enabled = !busy, content = ComposableSingletonsAvatarEditor.cancelTextLambda) }, title = { Text("删除头像？") }, text = { Text("删除后，对方也会看到默认头像。") })
}

/** What MemberAvatar shows: the decoded avatar, a load in progress, or a failed load. */
data class AvatarImageState(val bitmap: Bitmap? = null, val loading: Boolean = false, val failed: Boolean = false)

/**
 * Decodes the picked photo for the crop view. The result is applied only while the editor is
 * still shown for the same account and session; the crop starts centred on the new photo.
 */
private suspend fun loadAvatarPhoto(uri: Uri, model: AppModel, alive: AtomicBoolean, account: String, session: String, source: MutableState<Bitmap?>, crop: MutableState<AvatarCropPosition>, error: MutableState<String>, working: MutableState<Boolean>) {
    try {
        // The photo is read and decoded on the IO dispatcher. Any exception falls through to the
        // catch below.
        val bitmap = withContext(Dispatchers.IO) { decodedPhoto(model, uri) }
        // If the editor has closed, or the account or session changed, while decoding, the bitmap
        // is dropped and the state is left untouched.
        if (stillCurrent(alive, model, account, session)) {
            source.value = bitmap
            crop.value = AvatarCropPosition().bounded(bitmap.width, bitmap.height)
        }
    } catch (failure: Exception) {
        if (failure is CancellationException) throw failure
        // The exception's own message is shown if it has one; otherwise a generic "can't read this
        // photo" text is used.
        if (stillCurrent(alive, model, account, session)) error.value = failure.message ?: "无法读取这张照片，请换一张试试。"
    } finally {
        // This runs in finally, so the spinner and locked controls clear after success, failure or
        // cancellation.
        working.value = false
    }
}

/** The editor's choosePhoto() for the picker actions: remembers who asked, then opens the picker. */
internal fun choosePhoto(owner: String, token: String, picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, pickerOwner: MutableState<Pair<String, String>?>) {
    // The owner pair must be stored before launch, since the result handler compares against it.
    pickerOwner.value = owner to token
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Every size is a fraction of edge, the shorter side, so the drawing scales to any box. The centre
 * sits at 48% of the height. For a 48 by 48 box, the own variant's disc has radius 7.44 and its
 * rays run from 10.46 to 12.91 out from the centre.
 */
@Composable
private fun DefaultAvatar(partner: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        val edge = min(size.width, size.height)
        val center = Offset(size.width * .5f, size.height * .48f)
        val base = Color(if (partner) 0xFFE4EAD9 else 0xFFF3E0D1)
        drawRect(base)
        if (partner) { drawCircle(Color(0xFF8B9D77), edge * .225f, center)
            // A base-coloured circle, shifted up and to the right over the coloured one, leaves a
            // crescent of the first circle visible.
            drawCircle(base, edge * .207f, center + Offset(edge * .115f, -edge * .088f))
            drawCircle(Color(0xFFAE8750), edge * .026f, center + Offset(edge * .22f, edge * .06f))
            drawLine(Color(0xFFAE8750), center + Offset(edge * .22f, -edge * .16f), center + Offset(edge * .22f, -edge * .08f), edge * .025f, StrokeCap.Round)
            drawLine(Color(0xFFAE8750), center + Offset(edge * .18f, -edge * .12f), center + Offset(edge * .26f, -edge * .12f), edge * .025f, StrokeCap.Round)
        } else { drawCircle(Color(0xFFCF9269), edge * .155f, center)
            // The angle is π·it/4 for it from 0 to 7, giving eight rays spaced 45° apart (0°, 45°,
            // … 315°) around the disc.
            repeat(8) { val angle = Math.PI * it / 4; val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat()); drawLine(Color(0xFFCF9269), center + dir * edge * .218f, center + dir * edge * .269f, edge * .025f, StrokeCap.Round) }
        }
        // An open arc from 200° sweeping 140° to 340°, drawn in the box x 0.23–0.77 and y
        // 0.74–0.98 of edge, so only the upper curve of that oval is stroked.
        drawArc(Color.White.copy(alpha = .72f), 200f, 140f, false, Offset(edge * .23f, edge * .74f), Size(edge * .54f, edge * .24f), style = Stroke(edge * .025f, cap = StrokeCap.Round))
    }
}

/**
 * Two cubic curves run from the bottom point (0.5, 0.85) to the notch (0.5, 0.3) and back. Their
 * outer control points reach past the box, at x −0.15 and 1.15, so the lobes bulge nearly to the
 * edges.
 */
@Composable
private fun AvatarHeart(modifier: Modifier) {
    val color = MaterialTheme.colorScheme.primary.copy(alpha = .65f)
    Canvas(modifier) { drawPath(Path().apply {
        moveTo(size.width * .5f, size.height * .85f)
        cubicTo(-size.width * .15f, size.height * .4f, size.width * .12f, -size.height * .02f, size.width * .5f, size.height * .3f)
        cubicTo(size.width * .88f, -size.height * .02f, size.width * 1.15f, size.height * .4f, size.width * .5f, size.height * .85f)
        close()
    }, color) }
}

/**
 * The colour comes from LocalContentColor, so the icon follows its enclosing Surface. In
 * CoupleAvatars that Surface is 19dp with 3.5dp padding, leaving s = 12 for the drawing.
 */
@Composable
private fun AvatarCamera(modifier: Modifier) {
    val color = LocalContentColor.current
    Canvas(modifier) {
        val s = min(size.width, size.height)
        drawRoundRect(color, Offset(s * .05f, s * .23f), Size(s * .9f, s * .64f), CornerRadius(s * .12f), style = Stroke(s * .095f))
        drawCircle(color, s * .18f, Offset(s * .5f, s * .55f), style = Stroke(s * .09f))
        drawLine(color, Offset(s * .32f, s * .13f), Offset(s * .66f, s * .13f), s * .11f, cap = StrokeCap.Round)
    }
}

/** 头像编辑区的几段 Compose lambda。 */
object ComposableSingletonsAvatarEditor {
    /**
     * Each composable lambda is created once and stored in this object. The internal getters below
     * return the same instance every time, so slots such as IconButton content receive an
     * identical lambda on every recomposition.
     */
    private val cameraIcon: @Composable () -> Unit = {
        AvatarCamera(Modifier.padding(4.dp))
    }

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
     * These RowScope lambdas match the content slot of Button and TextButton. cancelTextLambda,
     * for example, fills the delete prompt's dismiss button.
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

    private val resetCancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    private val resetDialogTitle: @Composable () -> Unit = {
        Text("恢复默认头像？")
    }

    private val resetDialogMessage: @Composable () -> Unit = {
        Text("只会移除你的头像，手机里的照片会保留。")
    }

    /**
     * Each getter returns the stored private value and does not build a new lambda.
     */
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
