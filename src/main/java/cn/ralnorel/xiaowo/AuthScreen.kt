/*
 * Renders the app's sign-in screen, covering plain login and a two-step registration that either
 * creates a new space with a first-run code or joins one with an invite code. AuthScreen keeps all
 * form state locally and re-derives validity on every recomposition. submit() walks the flow: it
 * checks the account fields, moves from step 1 to step 2 when registering, then builds a JSON body
 * and hands it to model.authenticate. Every action returns early while model.busy is set, so a
 * request in flight cannot be restarted or redirected. AuthField supplies the shared text-field
 * styling, and BalancedActionLabel wraps the two mode buttons evenly.
 */
package cn.ralnorel.xiaowo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AuthScreen(model: AppModel) {
 // The code sets mode only to "login", "bootstrap" or "join"; isLogin and isBootstrap leave "join"
 // as the remaining case.
 var mode by rememberSaveable { mutableStateOf("login") }
 // Step 1 holds the account fields and step 2 holds the code field; the value only matters outside
 // login.
 var joinStep by rememberSaveable { mutableIntStateOf(1) }
 var username by rememberSaveable { mutableStateOf("") }
 // The password and invite code use remember rather than rememberSaveable, so they are not written
 // to saved instance state and come back empty after the activity is recreated.
 var password by remember { mutableStateOf("") }
 var displayName by rememberSaveable { mutableStateOf("") }
 var inviteCode by remember { mutableStateOf("") }
 var showPassword by remember { mutableStateOf(false) }
 var showInviteCode by remember { mutableStateOf(false) }
 var showSubmissionErrors by remember { mutableStateOf(false) }
 var showInviteCodeHelp by remember { mutableStateOf(false) }
 val focusManager = LocalFocusManager.current
 val isLogin = mode == "login"
 val isBootstrap = mode == "bootstrap"
 // The username is validated after trimming, which matches what submit sends: " ab " passes, "a b"
 // fails because of the inner space, and a 33-character name fails the {2,32} bound.
 val usernameValid = username.trim().matches(Regex("[\\p{L}\\p{N}_.@+\\-]{2,32}"))
 // Length counts code points, not UTF-16 units, and the password is not trimmed: seven emoji are
 // 14 chars but 7 code points, so they fail the 8..128 range.
 val passwordValid = password.codePointCount(0, password.length) in 8..128
 val displayNameValue = displayName.trim()
 // A whitespace-only nickname trims to 0 code points and is rejected.
 val displayNameValid = displayNameValue.codePointCount(0, displayNameValue.length) in 1..40
 // Resets the step, error display and invite code so nothing typed for one mode carries into
 // another; username, password and nickname are kept.
 fun switchMode(value: String) {
  if (model.busy) return
  mode = value
  joinStep = 1
  showSubmissionErrors = false
  inviteCode = ""
  focusManager.clearFocus()
 }
 // From step 2 this returns to step 1 of the same mode; from step 1 it leaves registration for
 // login.
 fun goBack() {
  if (model.busy) return
  if (joinStep == 2) joinStep = 1 else mode = "login"
  showSubmissionErrors = false
  focusManager.clearFocus()
 }
 // Requires account fields first, then the step, then the code. For example, joining with a
 // 5-character password on step 2 sets the error flag and drops back to step 1, where the password
 // error is visible.
 fun submit() {
  if (model.busy) return
  showSubmissionErrors = true
  if (!usernameValid || !passwordValid || (!isLogin && !displayNameValid)) {
   joinStep = 1
   return
  }
  if (!isLogin && joinStep == 1) {
   joinStep = 2
   showSubmissionErrors = false
   focusManager.clearFocus()
   return
  }
  // A blank code stops here with showSubmissionErrors still true, so the code field shows its
  // error.
  if (!isLogin && inviteCode.isBlank()) return
  focusManager.clearFocus()
  // Bootstrap sends the code under "bootstrap_code" and join sends it under "invite_code"; login
  // sends only username and password.
  val body = json(
   "username" to username.trim(),
   "password" to password,
  ).apply {
   if (!isLogin) {
    put("display_name", displayName.trim())
    put(if (isBootstrap) "bootstrap_code" else "invite_code", inviteCode.trim())
   }
  }
  // The callback clears the password and invite code but keeps the username and display name.
  model.authenticate(mode, body) {
   password = ""
   inviteCode = ""
  }
 }
 val backHandlerEnabled = mode != "login"
 // Back is intercepted only outside login, so on the login page the system back gesture keeps its
 // default behaviour.
 BackHandler(enabled = backHandlerEnabled) { goBack() }
 Column(
  Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 16.dp),
  verticalArrangement = Arrangement.spacedBy(18.dp)
 ) {
  if (isLogin) {
   Spacer(Modifier.height(4.dp))
   Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.secondary)
   Row(verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
     Text("登录小窝", style = MaterialTheme.typography.headlineLarge)
     MessageText("把寻常日子，过成我们的故事。")
    }
    BoxCatIllustration(Modifier.width(128.dp).height(124.dp))
   }
  } else {
   TextButton(onClick = ::goBack, enabled = !model.busy, contentPadding = PaddingValues(0.dp)) { LineSymbol("back"); Spacer(Modifier.width(6.dp)); Text(if (joinStep == 2) "上一步" else "返回登录") }
   Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(if (isBootstrap) "创建小窝" else "加入小窝", style = MaterialTheme.typography.headlineLarge)
    Text("${joinStep} / 2 · " + when (joinStep) { 1 -> "设置你的账号" else -> if (isBootstrap) "开启两个人的空间" else "和伴侣连接" }, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.secondary)
   }
  }
  Spacer(Modifier.height(4.dp))
  // At step 2 the account fields are hidden but still checked in submit, which is why a failure
  // there switches back to step 1.
  if (!isLogin && joinStep != 1) {
   Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
     Text(if (isBootstrap) "只需要一人先创建" else "使用伴侣发来的邀请码", style = MaterialTheme.typography.titleSmall)
     Text(if (isBootstrap) "开通码仅首次创建时需要，日常登录不需要。创建后，你可以邀请伴侣加入。" else "请伴侣在右上角设置中设置或生成邀请码，再把它发给你。已有账号请先登录，再从设置里输入邀请码。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSecondaryContainer)
     if (!isBootstrap) Text("如果对方曾解除过配对，旧内容会保留在其个人历史空间，新配对从新的共同空间开始。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
    }
   }
   val inviteCodeLabel = if (isBootstrap) "首次开通码" else "邀请码"
   AuthField(
    value = inviteCode,
    onValueChange = { inviteCode = it },
    label = inviteCodeLabel,
    error = if (showSubmissionErrors && inviteCode.isBlank()) "请输入$inviteCodeLabel" else null,
    password = true,
    visible = showInviteCode,
    onToggle = { showInviteCode = !showInviteCode },
    imeAction = ImeAction.Done,
    onAction = ::submit
   )
   // This only raises the flag; the dialog itself is drawn after the Column.
   TextButton(onClick = { showInviteCodeHelp = true }, contentPadding = PaddingValues(horizontal = 0.dp)) { Text(if (isBootstrap) "开通码在哪里？" else "还没有邀请码？") }
  } else {
   AuthField(
    value = username,
    onValueChange = { username = it },
    label = "用户名",
    error = if (showSubmissionErrors && !usernameValid) "请输入 2–32 位字母、数字或 . @ + - _" else null,
    imeAction = ImeAction.Next,
    onAction = { focusManager.moveFocus(FocusDirection.Down) }
   )
   // On login, Done submits straight from the password field; when registering, Next moves focus
   // down to the nickname field.
   AuthField(
    value = password,
    onValueChange = { password = it },
    label = "密码",
    error = if (showSubmissionErrors && !passwordValid) "密码长度需为 8–128 位" else null,
    password = true,
    visible = showPassword,
    onToggle = { showPassword = !showPassword },
    imeAction = if (isLogin) ImeAction.Done else ImeAction.Next,
    onAction = { if (isLogin) submit() else focusManager.moveFocus(FocusDirection.Down) }
   )
   if (!isLogin) {
    AuthField(
     value = displayName,
     onValueChange = { displayName = it },
     label = "你的昵称",
     error = if (showSubmissionErrors && !displayNameValid) "昵称需要 1–40 个字" else null,
     imeAction = ImeAction.Done,
     onAction = ::submit
    )
    MessageText("用户名用于登录，昵称会显示给伴侣。")
   }
  }
  // The busy branch comes first, so the label switches to the connecting text whatever the mode or
  // step.
  PrimaryAction(
   when { model.busy -> "正在连接…"; !isLogin && joinStep == 1 -> "下一步"; isLogin -> "登录"; isBootstrap -> "创建小窝"; else -> "加入小窝" },
   !model.busy,
   ::submit
  )
  if (isLogin) {
   HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
   Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Text("第一次来这里？", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
     TextButton(onClick = { switchMode("bootstrap") }, enabled = !model.busy) { BalancedActionLabel("开通小窝") }
     TextButton(onClick = { switchMode("join") }, enabled = !model.busy) { BalancedActionLabel("我有邀请码") }
    }
   }
  }
  Spacer(Modifier.height(20.dp))
 }
 // Dismissing the dialog or pressing its button clears the same flag; the text depends on mode,
 // not on step.
 if (showInviteCodeHelp) {
  AlertDialog(
   onDismissRequest = { showInviteCodeHelp = false },
   title = { Text(if (isBootstrap) "找到开通码" else "邀请伴侣加入") },
   text = { Text(if (isBootstrap) "开通码在电脑上收到的「首次开通.txt」里，由小窝的持有人保管。\n\n如果是伴侣已经创建好的小窝，请返回登录页，选择「我有邀请码」。开通码不是登录密码，也不需要每天填写。" else "请伴侣打开右上角「设置」，进入「邀请另一半 / 输入邀请码」，自己设置或随机生成邀请码。\n\n邀请码区分大小写，24 小时内有效、只能使用一次。如果你已有账号，请返回登录，登录后从设置中输入邀请码，不需要重复注册。") },
   confirmButton = { TextButton(onClick = { showInviteCodeHelp = false }) { Text("我知道了") } }
  )
 }
}
/**
 * A null error means no supporting text and no error state. The password flag switches masking,
 * keyboard type and the eye toggle together. Both onNext and onDone call onAction, so imeAction
 * only decides which key the keyboard shows.
 */
@Composable
private fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, error: String? = null, password: Boolean = false, visible: Boolean = false, onToggle: () -> Unit = {}, imeAction: ImeAction, onAction: () -> Unit) {
 TextField(
  value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) },
  supportingText = error?.let { { Text(it) } },
  trailingIcon = if (password) { { IconButton(onClick = onToggle) { LineSymbol(if (visible) "eyeOff" else "eye", if (visible) "隐藏内容" else "显示内容") } } } else null,
  isError = error != null,
  visualTransformation = if (password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
  keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text, imeAction = imeAction),
  keyboardActions = KeyboardActions(onNext = { onAction() }, onDone = { onAction() }), singleLine = true, shape = MaterialTheme.shapes.medium, colors = WarmFieldColors()
 )
}

/** A button label whose lines break evenly when it wraps, so the two mode buttons stay balanced. */
@Composable
fun BalancedActionLabel(text: String) {
 // Balanced strategy evens out the line lengths, and Phrase word break avoids splitting inside a
 // phrase when these CJK labels wrap.
 Text(text, textAlign = TextAlign.Center, style = LocalTextStyle.current.copy(lineBreak = LineBreak(LineBreak.Strategy.Balanced, LineBreak.Strictness.Default, LineBreak.WordBreak.Phrase)))
}
