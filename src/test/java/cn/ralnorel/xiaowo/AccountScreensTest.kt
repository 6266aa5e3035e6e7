/*
 * Robolectric UI tests for the account screens. Each test drives an AppModel against the server at
 * BuildConfig.API_BASE_URL and checks results both on screen and through separate API clients.
 * They cover avatar upload, sign-in validation, creating and joining a nest, pairing and
 * unpairing, archive export, settings saves after a concurrent edit, reminder scheduling and
 * logout. The rule chain runs StandInRule outermost, then ComponentActivityDeclared, then the
 * compose rule. show wraps every screen in the app's theme.
 */
package cn.ralnorel.xiaowo

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap encoding and decoding produce real pixels and sizes, which the
 * avatar test measures.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Outer rules start first and finish last, so the compose rule runs inside both others.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(compose)

    /**
     * Every screen is shown inside the app's own colors, shapes and typography.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography, content) }

    @Test
    fun avatarChangeUploadsA512JpegThatThePartnerSees() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        val photo = Uri.parse("content://photos.test/avatar")
        // The picked photo is an 800×600 PNG, so the upload can only pass if the app re-encodes
        // and resizes it.
        shadowOf(appContext().contentResolver).registerInputStream(photo, photoBytes(Bitmap.CompressFormat.PNG, 0xFF88AA55.toInt(), 800, 600).inputStream())
        val phone = mutableStateOf(model)
        show { CoupleAvatars(phone.value, phone.value.state.items("members")) {} }
        compose.onNodeWithContentDescription("我的头像").performClick()
        compose.click("选择照片")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // The photo picker is answered directly with the registered URI as its result.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        compose.waitForText("拖动照片")
        compose.click("保存头像")
        waitUntil("avatar saved") { !model.busy && model.state.items("members").first { it.identity() == model.userId }.text("avatar_version").isNotBlank() }
        val mine = partner.me().items("members").first { it.text("display_name") == "小南" }
        val bytes = partner.api.download("/members/${mine.identity()}/avatar/${mine.text("avatar_version")}")
        // The first two bytes are the JPEG start-of-image marker, proving the PNG was re-encoded.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The 800×600 source must come out square at 512×512.
        assertEquals(512 to 512, decoded.width to decoded.height)
        // The partner's phone: their avatar row shows 小南's photo, not the default drawing or a failure.
        model.localLogout()
        // Swapping phone.value recomposes the same avatar row with the partner's signed-in model.
        phone.value = newModel().apply { authenticate("login", json("username" to "partner", "password" to "password-456")) }
        waitUntil("partner signed in") { phone.value.state.items("members").size == 2 && !phone.value.loading }
        compose.onNodeWithContentDescription("小南的头像").performClick()
        // Waits up to 15 seconds until no indeterminate progress indicator remains, meaning the
        // avatar load has ended.
        compose.waitUntil(15_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("另一半的头像").assertExists()
        compose.onNodeWithText("等 TA 换上一张喜欢的照片").assertDoesNotExist()
        compose.onNodeWithContentDescription("头像未加载", substring = true).assertDoesNotExist()
    }

    @Test
    fun signInByTypingAfterAShortPasswordIsRefusedOnScreen() {
        newModel().apply { signUp("xiaonan", "小南"); localLogout() }
        val model = newModel().also { animationsOff() }
        show { AuthScreen(model) }
        compose.onNodeWithText("用户名").performTextInput("xiaonan")
        compose.onNodeWithText("密码").performTextInput("short")
        compose.click("登录")
        // The refusal is only the on-screen hint: model.message stays blank and sign-in does not
        // happen.
        compose.onNodeWithText("密码长度需为 8–128 位").assertExists()
        waitUntil { !model.busy }
        assertEquals("", model.message)
        assertFalse(model.authenticated)
        compose.onNodeWithText("密码").performTextClearance()
        compose.onNodeWithText("密码").performTextInput("password-123")
        compose.click("登录")
        waitUntil("sign-in") { model.authenticated && model.state.obj("user").text("display_name") == "小南" }
    }

    @Test
    fun aNestIsCreatedWithTheBootstrapCode() {
        val model = newModel().also { animationsOff() }
        show { AuthScreen(model) }
        compose.click("开通小窝")
        compose.onNodeWithText("用户名").performTextInput("xiaonan")
        compose.onNodeWithText("密码").performTextInput("password-123")
        compose.onNodeWithText("你的昵称").performTextInput("小南")
        compose.click("下一步")
        compose.onNodeWithText("首次开通码").performTextInput(StandInRule.shared.bootstrapCode)
        // Matching text and a click action picks the button, not other text reading the same.
        compose.onNode(hasText("创建小窝") and hasClickAction()).performScrollTo().performClick()
        waitUntil("nest") { model.authenticated && model.state.items("members").size == 1 && !model.loading }
        assertEquals("小南", model.state.obj("user").text("display_name"))
    }

    @Test
    fun theEntranceShowsUntilSkipped() {
        // With the clock advanced by hand, the entrance stays on screen until the test moves
        // frames.
        compose.mainClock.autoAdvance = false
        show { LaunchExperience(showOnStart = true, systemSplashGone = true) { androidx.compose.material3.Text("小窝内容") } }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("跳过").assertExists()
        compose.onNodeWithText("跳过").performClick()
        repeat(3) { compose.mainClock.advanceTimeByFrame() }
        compose.onNodeWithText("跳过").assertDoesNotExist()
        compose.onNodeWithText("小窝内容").assertExists()
    }

    @Test
    fun anInviteCodeIsSetAndShownAndASecondAccountJoinsWithIt() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        show { InvitePartnerDialog(model) {} }
        compose.onNodeWithText("自定义邀请码（可选）").performTextInput("OurNest-520")
        compose.click("使用这个邀请码")
        compose.waitForText("把邀请码发给伴侣")
        compose.onNodeWithText("OurNest-520").assertExists()
        val partner = Partner.join("OurNest-520")
        // The partner joins through the server, and resync makes the model fetch the new member.
        model.resync()
        waitUntil("two members") { model.state.items("members").size == 2 }
        // Members are listed in joining order: the nest's creator first.
        assertEquals(listOf("小南", "小北"), model.state.items("members").map { it.text("display_name") })
        assertEquals(model.state.obj("space").identity(), partner.me().obj("space").identity())
    }

    @Test
    fun aSignedInUserJoinsThePartnersNestWithTheirCode() {
        // A separate nest is created for the partner with the bootstrap code, so the signed-in
        // user joins a nest that already exists.
        val nest = ApiClient(BuildConfig.API_BASE_URL, "").request("/auth/bootstrap", "POST", json(
            "username" to "xiaobei", "password" to "password-456", "display_name" to "小北", "bootstrap_code" to StandInRule.shared.bootstrapCode,
        ))
        val partner = Partner(nest.text("token"))
        partner.api.request("/auth/invites", "POST", json("code" to "JoinUs-77"))
        val model = newModel().apply { signUp("xiaonan", "小南") }
        var connected = false
        show { PairingJoinDialog(model, {}) { connected = true } }
        compose.onNodeWithText("伴侣的邀请码").performTextInput("JoinUs-77")
        compose.click("下一步")
        compose.click("确认配对")
        // Joining another nest ends the model's current session.
        waitUntil("joined") { connected && !model.authenticated }
        assertEquals(listOf("小北", "小南"), partner.me().items("members").map { it.text("display_name") })
    }

    @Test
    fun unpairTakesTwoPressesAndEndsTheSession() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        var disconnected = false
        show { PairingUnpairDialog(model, {}) { disconnected = true } }
        compose.click("继续")
        // After the first press the pair still has two members, so one press alone doesn't unpair.
        assertEquals(2, partner.me().items("members").size)
        compose.click("确认解除")
        waitUntil("unpaired") { disconnected && !model.authenticated }
        assertEquals(1, partner.me().items("members").size)
    }

    @Test
    fun anArchivedSpaceIsListedAndExportedAsZip() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        model.pairWithPartner()
        val oldSpace = model.state.obj("space").identity()
        // Unpairing archives the shared space and signs out, after which the old space should
        // appear in the archive list.
        model.unpair { _, _ -> }
        waitUntil("unpaired") { !model.authenticated && !model.busy }
        model.authenticate("login", json("username" to "xiaonan", "password" to "password-123"))
        waitUntil("sign-in") { model.authenticated && !model.loading && model.state.has("members") }
        var exported = ""
        show { ArchiveSpacesDialog(model, { exported = it }) {} }
        compose.waitForText("归档于")
        compose.click("导出这个历史空间")
        assertEquals(oldSpace, exported)
        val file = java.io.File(appContext().cacheDir, "archive.zip")
        model.exportArchive(exported, Uri.fromFile(file))
        waitUntil("export") { !model.busy }
        assertTrue(java.util.zip.ZipFile(file).use { it.size() } > 0)
    }

    private fun showSettings(model: AppModel) = show { SettingsDialog(model, {}, {}) {} }

    /**
     * A fresh client with the model's token reads the server's view, independent of the model's
     * cached state.
     */
    private fun me(model: AppModel) = ApiClient(BuildConfig.API_BASE_URL, model.token).request("/me")

    @Test
    fun settingsSavesANicknameThatMeThenShows() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        showSettings(model)
        compose.onNodeWithText("我的昵称").performTextClearance()
        compose.onNodeWithText("我的昵称").performTextInput("南南")
        compose.click("保存昵称")
        waitUntil("nickname") { !model.busy && me(model).obj("user").text("display_name") == "南南" }
    }

    @Test
    fun aNewerSpaceRevisionIsMergedBeforeTheProfileSaves() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        showSettings(model)
        compose.onNodeWithText("空间名字").performTextClearance()
        compose.onNodeWithText("空间名字").performTextInput("我们的窝")
        // The partner saves with the model's current revision, leaving the open settings form one
        // revision behind.
        partner.api.request("/space", "PATCH", json("revision" to model.state.obj("space").optInt("revision"), "together_date" to "2020-05-20"))
        model.resync()
        compose.waitForText("空间资料已有更新")
        compose.click("加载并放弃我的修改")
        compose.click("保存空间资料")
        // The save must carry both the typed name and the partner's together_date.
        waitUntil("profile") { me(model).obj("space").let { it.text("name") == "我们的窝" && it.text("together_date") == "2020-05-20" } }
    }

    @Test
    fun theRemindersSwitchSchedulesTheDailyAndAnniversaryRemindersOnceNotificationsAreAllowedAndCancelsThem() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        model.settle { mutate("/anniversaries", "POST", json("title" to "在一起", "date" to "2020-05-20", "annual" to true, "pinned" to false)) }
        // Notification permission is granted up front, so turning the switch on schedules alarms
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        showSettings(model)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitUntil("reminders") { model.reminderEnabled }
        val alarms = shadowOf(appContext().getSystemService(AlarmManager::class.java))
        assertTrue(alarms.scheduledAlarms.size in 2..3) // the evening one; the anniversary's day before, unless past, and day
        // Firing the first scheduled alarm's saved intent must post exactly one notification.
        ReminderReceiver().onReceive(appContext(), shadowOf(alarms.scheduledAlarms.first().operation).savedIntent)
        assertEquals(1, shadowOf(appContext().getSystemService(NotificationManager::class.java)).allNotifications.size)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitUntil("reminders off") { !model.reminderEnabled }
        // Turning the switch off must leave no alarm registered.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun logOutEndsTheSessionOnTheServerAndTheDevice() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val token = model.token
        showSettings(model)
        compose.click("退出登录")
        waitUntil("logout") { !model.authenticated && !model.busy }
        assertEquals("", SessionStore(appContext()).read("token"))
        // The old token must now get 401 from the server, not only be dropped from the device.
        assertEquals(401, (runCatching { ApiClient(BuildConfig.API_BASE_URL, token).request("/me") }.exceptionOrNull() as ApiFailure).status)
    }

}
