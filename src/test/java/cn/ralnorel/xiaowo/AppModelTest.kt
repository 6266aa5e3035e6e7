package cn.ralnorel.xiaowo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppModelTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun wrongPasswordIsRefusedThenTheRightOneSignsIn() {
        newModel().signUp("xiaonan", "小南")
        val model = newModel().apply { localLogout() }
        model.authenticate("login", json("username" to "xiaonan", "password" to "wrong-password"))
        waitUntil("refusal") { !model.busy }
        assertFalse(model.authenticated)
        assertEquals("账号或密码不正确，请检查后重试。", model.message)
        model.authenticate("login", json("username" to "xiaonan", "password" to "password-123"))
        waitUntil("sign-in") { model.state.obj("user").text("display_name") == "小南" && !model.loading }
        assertTrue(model.authenticated)
    }

    @Test
    fun bootstrapThenPartnerJoinsByInviteAndBothSeeTwoMembers() {
        val model = newModel()
        model.signUp("xiaonan", "小南")
        val partner = model.pairWithPartner()
        assertEquals(listOf("小南", "小北"), model.state.items("members").map { it.text("display_name") })
        assertEquals(2, partner.me().items("members").size)
        assertEquals(model.state.obj("space").identity(), partner.me().obj("space").identity())
    }

    @Test
    fun restartKeepsSessionAndState() {
        val first = newModel()
        first.signUp("xiaonan", "小南")
        val restarted = newModel()
        assertTrue(restarted.authenticated)
        assertEquals(first.token, restarted.token)
        assertEquals("小南", restarted.state.obj("user").text("display_name"))
        assertEquals("", restarted.message)
    }

    @Test
    fun patchArrivesAsPatchAndStaleRevisionBringsConflictAndQuietRefresh() {
        val model = newModel()
        model.signUp("xiaonan", "小南")
        model.mutate("/auth/me", "PATCH", json("display_name" to "南南"))
        waitUntil("nickname") { model.state.obj("user").text("display_name") == "南南" }
        val stale = model.state.obj("space").optInt("revision")
        val partner = model.pairWithPartner()
        partner.api.request("/space", "PATCH", json("revision" to model.state.obj("space").optInt("revision"), "name" to "我们的窝"))
        model.mutate("/space", "PATCH", json("revision" to stale, "name" to "旧名字"))
        waitUntil("conflict and refresh") { model.state.obj("space").text("name") == "我们的窝" && !model.busy && !model.loading }
        assertTrue(model.message, model.message.contains("HTTP 409"))
    }

    @Test
    fun photoFromContentUriIsUploadedAsJpeg() {
        val model = newModel()
        model.signUp("xiaonan", "小南")
        val uri = Uri.parse("content://photos.test/1")
        shadowOf(appContext().contentResolver).registerInputStream(uri, pngPhoto().inputStream())
        model.addUploads(listOf(uri))
        model.caption(uri.toString(), "海边")
        model.uploadPending()
        waitUntil("upload") { model.state.items("media").isNotEmpty() && model.uploads.isEmpty() }
        val photo = model.state.items("media").single()
        assertEquals("海边", photo.text("caption"))
        var bytes: ByteArray? = null
        kotlinx.coroutines.runBlocking { bytes = model.image(photo.identity(), thumbnail = false) }
        assertEquals(0xFF.toByte(), bytes!![0]); assertEquals(0xD8.toByte(), bytes!![1])
    }

    @Test
    fun exportWritesTheSpaceAsZipIntoTheChosenFile() {
        val model = newModel()
        model.signUp("xiaonan", "小南")
        model.mutate("/tasks", "POST", json("title" to "一起看海"))
        waitUntil("task") { model.state.items("tasks").isNotEmpty() && !model.busy }
        val file = File(appContext().cacheDir, "export.zip")
        model.export(Uri.fromFile(file))
        waitUntil("export") { !model.busy }
        assertEquals("已导出照片和记录到所选文件", model.message)
        val entries = ZipInputStream(file.inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.let { it.name to zip.readBytes().toString(Charsets.UTF_8) } }.toMap()
        }
        assertTrue(entries.keys.toString(), entries.filterKeys { it.startsWith("tasks") }.values.single().contains("一起看海"))
    }

    @Test
    fun logoutEndsTheSessionOnServerAndDevice() {
        val model = newModel()
        model.signUp("xiaonan", "小南")
        val token = model.token
        model.logout()
        waitUntil("logout") { !model.authenticated && !model.busy }
        assertEquals("", SessionStore(appContext()).read("token"))
        assertEquals(401, runCatching { ApiClient(BuildConfig.API_BASE_URL, token).request("/me") }.exceptionOrNull().let { (it as ApiFailure).status })
    }

    @Test
    fun remindersScheduleAlarmsAndTheReceiverPostsANotification() {
        val model = newModel()
        model.signUp("xiaonan", "小南")
        model.mutate("/anniversaries", "POST", json("title" to "在一起", "date" to "2020-05-20", "annual" to true, "pinned" to false))
        waitUntil("anniversary") { model.state.items("anniversaries").isNotEmpty() && !model.busy && !model.loading }
        model.setReminders(true)
        val alarms = shadowOf(appContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertTrue(alarms.size in 2..3)
        val reminder = shadowOf(alarms.first().operation).savedIntent
        ReminderReceiver().onReceive(appContext(), reminder)
        val posted = shadowOf(appContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, posted.size)
        model.setReminders(false)
        assertEquals(0, shadowOf(appContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
    }

    private fun pngPhoto(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
