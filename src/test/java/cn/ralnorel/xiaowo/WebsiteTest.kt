/*
 * Two Robolectric Compose tests drive the website dialogs against the server at
 * BuildConfig.API_BASE_URL, reading its /site HTML page both for the binding code and to check
 * what the site then shows. The first test binds through the model, creates a memory with two
 * photos through ApiClient, resyncs the model and publishes that memory through
 * WebsitePublishDialog. The second test exercises WebsiteDialog: it enters a wrong code, then the
 * real one, opens the site in a browser and disconnects. Each step waits for the text the previous
 * step should produce before acting.
 */
package cn.ralnorel.xiaowo

import android.content.Intent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebsiteTest {
    private val compose = createComposeRule()
    /**
     * RuleChain sets rules up from outer to inner and tears them down in reverse, so StandInRule
     * is set up first and the compose rule last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(compose)

    private fun sitePage() = URL("${BuildConfig.API_BASE_URL}/site").readText()
    /**
     * Each call fetches the page again. The code is 32 lowercase hex characters inside the
     * binding-code element; if none is found, !! throws and fails the test.
     */
    private fun siteCode() = Regex("id=\"binding-code\">([0-9a-f]{32})<").find(sitePage())!!.groupValues[1]

    @Test
    fun memoryWithTwoPhotosIsPreviewedPublishedAndListedOnTheSite() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        var bound = false
        // bound turns true only when the reply snapshot has bound set to true; a null snapshot
        // leaves it false.
        model.websiteAction("/website/bind", json("code" to siteCode())) { snapshot, _ -> bound = snapshot?.optBoolean("bound") == true }
        waitUntil("bound") { bound }
        // The client shares the model's token and membership_version, so the memory it creates
        // belongs to the signed-in user.
        val api = ApiClient(BuildConfig.API_BASE_URL, model.token, model.state.obj("user").optLong("membership_version"))
        val photos = List(2) { api.upload(photoBytes(color = 0xFFCC8844.toInt()), "", UUID.randomUUID().toString()).obj("photo").optLong("id") }
        api.request("/memories", "POST", json("title" to "海边的傍晚", "completion_note" to "风很大", "occurred_on" to "2024-05-20",
            "media_ids" to JSONArray(photos), "operation_id" to UUID.randomUUID().toString()))
        // The memory was created outside the model, so the model's state lists it only after a
        // resync.
        model.resync()
        waitUntil("memory") { model.state.items("memories").isNotEmpty() && !model.loading }
        val memory = model.state.items("memories").single()
        compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography) { WebsitePublishDialog(model, memory) {} } }
        compose.waitForText("发布到预览网站")
        compose.onNodeWithText("挑选照片 · 2/9").assertExists()
        compose.click("预览这次发布")
        compose.waitForText("确认发布到预览网站")
        compose.click("确认发布到预览网站")
        compose.waitForText("已发布到网站")
        val page = sitePage()
        assertTrue(page, page.contains("海边的傍晚") && page.contains("风很大"))
        // Exactly two image tags under article 1 are expected, one per uploaded photo.
        assertEquals(2, Regex("<img src=\"/site/articles/1/images/").findAll(page).count())
    }

    @Test
    fun wrongCodeIsRefusedTheSiteCodeConnectsOpeningStartsTheBrowserAndUnbindDisconnects() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography) { WebsiteDialog(model) {} } }
        compose.waitForText("连接这个小窝")
        // Thirty-two zeros have the code's length but are expected to be refused.
        compose.onNodeWithText("粘贴连接码").performTextInput("0".repeat(32))
        compose.click("连接当前小窝")
        compose.waitForText("绑定码不正确")
        // The failure reloads the connection state; the field takes input again once that is done.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("粘贴连接码") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("粘贴连接码").performTextClearance()
        compose.onNodeWithText("粘贴连接码").performTextInput(siteCode())
        compose.click("连接当前小窝")
        compose.waitForText("当前小窝已连接")
        assertTrue(sitePage().contains("已连接小窝"))
        compose.click("打开预览网站")
        // Robolectric records started intents; this takes the one the button launched.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${BuildConfig.API_BASE_URL}/site", opened.action to opened.dataString)
        compose.click("断开连接")
        // The first click leaves two nodes with this text, and the last of them is clicked.
        compose.onAllNodesWithText("断开连接").onLast().performClick()
        compose.waitForText("已断开网站")
        assertTrue(sitePage().contains("还没有连接小窝"))
    }

}
