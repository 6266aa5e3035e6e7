/*
 * Runs MainActivity end to end under Robolectric against the API server that StandInRule provides,
 * and each test signs in through the on-screen form. The rule chain fixes the setup order:
 * StandInRule empties the server, the account resource turns animations off and bootstraps the
 * user, and the compose rule launches the activity last, so the login form already has an account
 * to use. The tests walk the tabs, rename the space from a second client and then stop the server
 * to raise and clear the offline banner, and follow an export through the document picker into a
 * zip file.
 */
package cn.ralnorel.xiaowo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Declared as a field, but it sits innermost in the chain below, so the activity launches only
     * after the account exists.
     */
    private val app = createAndroidComposeRule<MainActivity>()

    /** The account exists before the app opens; animations are off, so Compose gets idle. */
    private val account = object : ExternalResource() {
        override fun before() {
            animationsOff()
            // Uses the bootstrap code held by the shared server; signIn types the same password,
            // so the two must change together.
            ApiClient(BuildConfig.API_BASE_URL, "").request("/auth/bootstrap", "POST", json(
                "username" to "xiaonan", "password" to "password-123", "display_name" to "小南", "bootstrap_code" to StandInRule.shared.bootstrapCode,
            ))
        }
    }

    /**
     * The outer rule runs its before() first: StandInRule resets the server, then the account is
     * created, then the activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(account).around(app)

    private fun signIn() {
        app.onNodeWithText("用户名").performTextInput("xiaonan")
        app.onNodeWithText("密码").performTextInput("password-123")
        app.onNodeWithText("登录").performClick()
        // Waiting for the display name shows that the login reached the signed-in screen, not just
        // that the click landed.
        app.waitForText("小南")
    }

    @Test
    fun signsInOnScreenAndReachesEachTab() {
        signIn()
        // Each tab label maps to a text only that tab shows; index 0 takes the first match when
        // the label appears in several nodes.
        mapOf("小事" to "添愿望", "相册" to "按相册", "一起玩" to "往日答案", "今天" to "小南").forEach { (tab, content) ->
            app.onAllNodesWithText(tab)[0].performClick()
            app.waitForText(content)
        }
    }

    @Test
    fun staysInSyncAndRetriesFromTheOfflineBanner() {
        signIn()
        // Another phone renames the space: the 15-second refresh loop brings it to the title bar.
        val me = ApiClient(BuildConfig.API_BASE_URL, "").request("/auth/login", "POST", json("username" to "xiaonan", "password" to "password-123"))
        // A second client logs in as the same user and passes the membership_version from the
        // login response along with its token.
        val api = ApiClient(BuildConfig.API_BASE_URL, me.text("token"), me.obj("user").optLong("membership_version"))
        // The PATCH sends the space revision just read from /me together with the new name.
        api.request("/space", "PATCH", json("revision" to api.request("/me").obj("space").optInt("revision"), "name" to "海边小屋"))
        // 40 seconds leaves room for more than two passes of the 15-second refresh loop.
        app.waitForText("海边小屋", timeoutMillis = 40_000)
        // With the server stopped, the next refresh fails; the finally block restarts it even if a
        // wait times out, so later tests still find the shared server running.
        StandInRule.shared.stop()
        try {
            // The refresh button reads 正在更新 while the loop's own refresh runs.
            app.waitUntil(15_000) { app.onAllNodes(hasContentDescription("刷新内容")).fetchSemanticsNodes().isNotEmpty() }
            app.onNodeWithContentDescription("刷新内容").performClick()
            app.waitForText("暂时离线")
        } finally {
            StandInRule.shared.start()
        }
        // The banner itself is the retry control; once the server is back, it must vanish within
        // 15 seconds.
        app.onNodeWithText("暂时离线", substring = true).performClick()
        app.waitUntil(15_000) { app.onAllNodes(hasText("暂时离线", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun exportWritesTheChosenFileThroughThePicker() {
        signIn()
        app.onNodeWithContentDescription("设置").performClick()
        app.onNodeWithText("导出当前日记").performScrollTo().performClick()
        // Robolectric records the launched intent instead of showing a picker, and
        // nextStartedActivityForResult hands it over.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The suggested name must be 小窝- followed by a four-two-two digit date and .zip.
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("小窝-\\d{4}-\\d{2}-\\d{2}\\.zip")))
        val file = File(appContext().cacheDir, "chosen.zip")
        // The result is delivered on the UI thread, with a file URI in the cache dir as the chosen
        // document.
        app.runOnUiThread { shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        app.waitForText("已导出照片和记录到所选文件")
        // Reads each zip entry in full into a name-to-UTF-8-text map; the sequence ends when
        // nextEntry returns null.
        val entries = ZipInputStream(file.inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.let { it.name to zip.readBytes().toString(Charsets.UTF_8) } }.toMap()
        }
        // The key list is the failure message, so a missing or wrong space.json shows which
        // entries were written.
        assertTrue(entries.keys.toString(), entries["space.json"].orEmpty().contains("小南"))
    }
}
