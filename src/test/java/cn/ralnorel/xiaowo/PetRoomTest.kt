/*
 * Tests the pet room against the server StandInRule provides, with a model signed up lazily inside
 * each test and PetRoom composed in the app's theme. The pet property asks the server for /me on
 * every read, so assertions check server state rather than the model's copy. tapRoom turns room
 * coordinates into screen pixels from where the hint line sits, and picture renders the room's
 * dialog into a PNG for the day and night comparison. ComponentActivityDeclared runs before the
 * compose rule so that Robolectric can start a plain ComponentActivity.
 */
package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetRoomTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** Motion off keeps Compose idle. */
    private val setUp = object : ExternalResource() {
        override fun before() { animationsOff() }
    }

    /**
     * The order matters: the server is reset and ComponentActivity registered before animations go
     * off and the compose rule starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(setUp).around(compose)

    /**
     * Lazy, so sign-up happens during the test after the rule chain has reset the server; a plain
     * field initializer would run when the instance is built, before any rule.
     */
    private val model by lazy { newModel().apply { signUp("xiaonan", "小南") } }
    /**
     * A getter rather than a stored value: each access is a fresh /me request with the model's
     * token.
     */
    private val pet get() = ApiClient(BuildConfig.API_BASE_URL, model.token).request("/me").obj("pet")

    /**
     * PetRoom's three callbacks are passed as empty lambdas.
     */
    private fun show() = compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography) { PetRoom(model, {}, {}, {}) } }

    /**
     * Idles Compose before each check so the UI catches up with the model between polls.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = waitUntil(what) { compose.waitForIdle(); condition() }

    /** Taps (or long-presses) the scene at room units: it is 330dp tall, full width, 12dp above the hint line under it. */
    private fun tapRoom(x: Float, y: Float, long: Boolean = false) {
        // The scene's bottom edge is derived from the hint's top, so the hint must be on screen
        // before a tap.
        val hint = compose.onNodeWithText(HINT).getUnclippedBoundsInRoot()
        // Touch goes to the root that holds the hint, so offsets share root coordinates with the
        // bounds read above.
        compose.onNode(isRoot() and hasAnyDescendant(hasText(HINT))).performTouchInput {
            val bottom = hint.top.toPx() - 12.dp.toPx()
            val height = 330.dp.toPx()
            // The room is scaled to fit the 330dp box with its aspect ratio kept, then centred;
            // along the axis that limits the scale the margin is zero, and along the other it is
            // half the space left over.
            val scale = min(width / PetMotion.WIDTH, height / PetMotion.HEIGHT)
            val at = Offset((width - PetMotion.WIDTH * scale) / 2f + x * scale, bottom - height + (height - PetMotion.HEIGHT * scale) / 2f + y * scale)
            // A long press and a click land on the same computed point.
            if (long) longClick(at) else click(at)
        }
    }

    @Test
    fun thePetCardOnHomeOpensTheRoom() {
        // Shows the home screen instead of the room, to check that the card leads into it.
        compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography) { HomeScreen(model) } }
        compose.click("团子的小角落")
        compose.waitForText(HINT)
    }

    @Test
    fun feedingSpendsFoodAndRaisesSatietyAndWithNoFoodTheShopOpens() {
        show()
        // fed counts from 0, so the expected food goes 2, 1, 0, one spent per feed; each wait also
        // needs the model idle before the next click.
        repeat(3) { fed ->
            compose.click("喂食")
            waitFor("food ${2 - fed}") { model.state.obj("pet").optInt("food") == 2 - fed && !model.busy }
        }
        compose.waitForText("饭碗空了一点，肚子暖了一点。")
        // Satiety is read from the server, and the screen must show the same 100.
        assertEquals(100, pet.obj("vitals").optInt("satiety"))
        compose.onNodeWithText("100").assertExists()
        // A fourth feed with no food left opens the shop instead.
        compose.click("喂食")
        compose.waitForText("窗边小店")
        compose.onNodeWithText("口粮吃完了。小店里有五份一包的补给，也可以通过记录和互动获得。").assertExists()
        // Only the three feedings that went through appear in recent_care; the fourth click added
        // none.
        assertEquals(3, pet.items("recent_care").size)
    }

    @Test
    fun aToyBoughtAndPlacedCostsItsPriceAndIsPlayedWithThenPettingAndHuggingTheSameDayLeaveThePetAsItWas() {
        show()
        compose.click("商店")
        compose.waitForText("毛线球")
        compose.click("带回家", 1) // the second item of the shop, after the food pack
        compose.click("用 12 币带回家")
        compose.waitForText("已经带回来啦，点“摆进房间”就能用")
        // 8 coins left after paying 12 means the pet started this test with 20.
        assertEquals(8, pet.optInt("coins"))
        // Clicks the last of the matching 摆进房间 buttons, counting the nodes found at that moment.
        compose.onAllNodesWithText("摆进房间").fetchSemanticsNodes().size.let { compose.click("摆进房间", it - 1) }
        compose.waitForText("已经摆好，回房间点它试试吧")
        // The toy slot must map to yarn_ball in the model before the dialog is dismissed.
        waitFor("the toy in the scene") { petEquipment(model.state.obj("pet")) == mapOf("toy" to "yarn_ball") && !model.busy }
        compose.click("先不要")
        compose.click("回房间")
        compose.waitForText("8 小鱼币")
        // The tap at room point (264, 287) must hit the placed toy: the next lines expect its
        // reply and a "ball" care entry.
        tapRoom(264f, 287f)
        compose.waitForText("再追一圈，再陪你一会儿。")
        assertEquals("ball", pet.items("recent_care").first().text("action"))
        // Only the first free action of the day changes the pet; the cat still reacts to the others.
        val played = pet
        // Each free action waits for the model to go idle before the next, so the two requests
        // don't overlap.
        waitFor("idle") { !model.busy }
        compose.click("摸摸")
        compose.waitForText("它眯起眼，蹭了蹭你的手。")
        waitFor("idle") { !model.busy }
        tapRoom(PetMotion.origin.x, 220f, long = true) // the cat, standing still where it starts
        compose.waitForText("被稳稳地接住啦。")
        // Compares each section as JSON text, with its key as the failure message, against the
        // snapshot taken right after play.
        listOf("vitals", "growth", "recent_care").forEach { assertEquals(it, played.opt(it).toString(), pet.opt(it).toString()) }
    }

    @Test
    fun renameGoesAsPatchAndShowsTheNewName() {
        show()
        compose.waitForText("团子")
        compose.click("改名")
        // Replacement clears the current name before typing the new one.
        compose.onNodeWithText("名字").performTextReplacement("豆包")
        compose.click("保存")
        // Waits on the server copy first, then for the screen to show the same name.
        waitUntil("renamed") { pet.text("name") == "豆包" }
        compose.waitForText("豆包")
    }

    @Test
    fun roomPicturesByDayAndByNight() {
        // Flipping night changes the key below, so PetRoom is dropped and composed anew, and
        // anything it reads from petClock is read again.
        var night by mutableStateOf(false)
        petClock = Clock.fixed(Instant.parse("2025-06-01T04:00:00Z"), ZoneOffset.UTC) // 12:00 in Beijing
        try {
            compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography) { key(night) { PetRoom(model, {}, {}, {}) } } }
            val day = picture("pet-room-day.png")
            petClock = Clock.fixed(Instant.parse("2025-06-01T14:00:00Z"), ZoneOffset.UTC) // 22:00 in Beijing
            night = true
            assertFalse(day.sameAs(picture("pet-room-night.png")))
        } finally {
            // Restores the system clock so later tests are not fixed at one instant.
            petClock = Clock.systemUTC()
        }
    }

    /** Draws the room's dialog window, where the scene lives, into target/screenshots/[name]. */
    private fun picture(name: String): Bitmap {
        compose.waitForText(HINT)
        compose.waitForIdle()
        // The room lives in its own dialog window, so its decor view is drawn rather than the
        // activity's.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Creates the screenshot directory if needed and fails the test if PNG encoding reports
        // failure.
        File("target/screenshots/$name").apply { parentFile!!.mkdirs() }.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        return bitmap
    }

    private companion object {
        /**
         * The hint is both the sign that the room is open and the anchor for tapRoom's geometry.
         */
        const val HINT = "轻点摸摸 · 长按抱起 · 点设施陪它玩"
    }
}
