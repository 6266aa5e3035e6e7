/*
 * Tests PlayScreen with a couple: this phone's model, signed up with the bootstrap code, and a
 * Partner that joined by invite and acts through plain API calls. PlayScreen receives activeGame
 * plus two callbacks; the test keeps activeGame in Compose state, so when the screen's callback
 * sets or clears a game id, the screen recomposes, and invited records whether the invite callback
 * fired. The scenarios cover the daily question, asking a question of one's own, a five-round game
 * and a game that fails to load.
 */
package cn.ralnorel.xiaowo

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Clock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(compose)

    /**
     * Compose state, so the last callback writing a game id recomposes PlayScreen with it.
     */
    private var activeGame by mutableStateOf("")
    /**
     * Set only by PlayScreen's invite callback.
     */
    private var invited = false

    private fun show(model: AppModel) = compose.setContent {
        MaterialTheme(WarmColors, WarmShapes, WarmTypography) { PlayScreen(model, activeGame, { invited = true }) { activeGame = it } }
    }

    /**
     * Returns the signed-up model and the partner that pairWithPartner joined to its space.
     */
    private fun couple() = newModel().run { signUp("xiaonan", "小南"); this to pairWithPartner() }

    @Test
    fun bothAnswerTodaysQuestionAndEachSeesTheOther() {
        val (model, partner) = couple()
        show(model)
        // The id is taken before answering so the partner can answer the same question.
        val id = model.state.obj("question").identity()
        compose.onNodeWithText("我的回答").performTextInput("去海边")
        compose.click("确认")
        compose.waitForText("等 TA 也回答后，一起揭晓。")
        partner.api.request("/questions/$id/answer", "POST", json("answer" to "在家看电影"))
        // While the reveal is missing from the model, starts a refresh whenever none is running;
        // false.also keeps the condition false while doing that.
        waitUntil("the reveal") { model.state.obj("question").optBoolean("revealed") || false.also { if (!model.loading) model.refresh() } }
        compose.waitForText("TA：在家看电影")
        compose.onNodeWithText("你：去海边").assertExists()
        // From the partner's side, this phone's answer appears as partner_answer on the same
        // question.
        assertEquals("去海边", partner.api.request("/questions").items("items").first { it.identity() == id }.text("partner_answer"))
    }

    @Test
    fun aQuestionAskedIsKeptWhenLeftForLaterReachesThePartnerAndIsTheNextDaysQuestion() {
        val (model, partner) = couple()
        show(model)
        compose.click("我也想问一个问题")
        // The ask dialog is open once its 取消 button exists.
        compose.onNodeWithText("取消").assertExists()
        compose.onNodeWithText("问题").performTextInput("下次旅行去哪？")
        // Leaving the question for later closes the dialog; reopening it must show the kept draft.
        compose.click("留给下次")
        compose.click("我也想问一个问题")
        compose.onNodeWithText("下次旅行去哪？").assertExists()
        compose.onAllNodesWithText("确认")[1].performClick() // the dialog's, over today's answer button
        // The dialog is gone once no node reads 我想问你, so the question has been sent.
        waitUntil("the question sent") { compose.onAllNodesWithText("我想问你").fetchSemanticsNodes().isEmpty() }
        assertTrue(partner.api.request("/questions").items("items").any { it.text("prompt") == "下次旅行去哪？" })
        // A question the partner asks must show up in this phone's past answers list.
        partner.api.request("/questions", "POST", json("prompt" to "最想一起学什么？"))
        compose.click("往日答案")
        compose.waitForText("最想一起学什么？")
        compose.onNodeWithText("下次旅行去哪？").assertExists()
        // Moves the shared server's clock one day past its current value; the partner's next /me
        // then reads that day's question.
        StandInRule.shared.clock = Clock.offset(StandInRule.shared.clock, Duration.ofDays(1))
        assertEquals("下次旅行去哪？", partner.me().obj("question").text("prompt"))
    }

    @Test
    fun aGamePlayedThroughFiveRoundsShowsMatchesAndRightGuesses() {
        val (model, partner) = couple()
        show(model)
        compose.click("另外发起一局")
        // The new game's id reaches activeGame through the screen's callback.
        waitUntil("the new game") { activeGame.isNotBlank() }
        // I pick option 0 and guess 1 every round; the partner picks 0 in rounds 1-2 (two matches),
        // so my guess is right in rounds 3-5, and the partner guesses 0 only in round 1.
        repeat(5) { round ->
            val options = partner.api.request("/website/games/by-id/$activeGame").obj("current_round").getJSONArray("options")
            // round counts from 0, so round < 2 covers rounds 1 and 2, and round == 0 is round 1
            // only.
            partner.api.request("/website/games/by-id/$activeGame/answer", "POST", json("choice" to if (round < 2) 0 else 1, "guess" to if (round == 0) 0 else 1))
            compose.waitForText("第 ${round + 1} / 5 题")
            // My choice is the first node with option 0's text; my guess is the second node with
            // option 1's text.
            compose.click(options.getString(0), 0)
            compose.click(options.getString(1), 1)
            compose.click("确认")
            // After the last round (round 4) the summary heading appears instead of the next
            // round's header.
            compose.waitForText(if (round < 4) "第 ${round + 2} / 5 题" else "这一局，我们的选择")
        }
        // The game view reloads when the state syncs, and a reload begun before the last answer can
        // show the round again until the next one lands: read it once the last sync has landed.
        waitUntil("last sync") { !model.loading && !model.busy }
        compose.waitForText("这一局，我们的选择")
        // Two matched choices, my three right guesses and the partner's one, as traced in the
        // comment above the loop.
        compose.onNodeWithText("2 道题选到了一起").assertExists()
        compose.onNodeWithText("猜中 3 / 5").assertExists()
        compose.onNodeWithText("猜中 1 / 5").assertExists()
        compose.click("‹ 返回一起玩")
        // The back link clears activeGame through the same callback that set it.
        assertEquals("", activeGame)
    }

    @Test
    fun aGameThatFailsToLoadOffersRetryAndAlonePlayInvitesThePartner() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        // An id the server holds no game for, set before composing, so the screen's first load
        // fails.
        activeGame = "404"
        show(model)
        compose.waitForText("重试读取")
        // Back from the failed game; with no partner in the space, the screen offers an invite.
        compose.click("返回")
        compose.waitForText("邀请另一半")
        compose.click("邀请另一半")
        assertTrue(invited)
    }
}
