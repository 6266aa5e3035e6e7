package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    private val compose = createComposeRule()
    /**
     * StandInRule is the outermost rule and the compose rule the innermost, so the compose
     * activity starts after the other two rules are in place.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(compose)

    private fun AppModel.days() = state.items("anniversaries")

    // The pet corner's scene moves only while the system allows animations: off here, so Compose gets idle.
    private fun home(model: AppModel, picked: List<Uri> = emptyList()) = animationsOff().let { compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(picked)) {
            MaterialTheme(WarmColors, WarmShapes, WarmTypography) { HomeScreen(model) }
        }
    } }

    @Test
    fun homeShowsBothNamesTheTogetherDaysAndTheLatestMemory() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        model.pairWithPartner()
        // Set 99 days back, the together date shows as 100 days, since both ends are counted.
        model.settle { mutate("/space", "PATCH", json("together_date" to today().minusDays(99).toString(), "revision" to state.obj("space").optInt("revision"))) }
        model.settle { mutate("/memories", "POST", json("title" to "海边的傍晚", "completion_note" to "风很大")) }
        home(model)
        compose.waitFor { shown("小南  &  小北") && shown("100") && shown("天 · 在一起") && shown("海边的傍晚") }
    }

    @Test
    fun anniversaryIsAddedEditedAndDeletedOnHome() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        home(model)
        // With no anniversaries yet, the empty-state prompt is what opens the add form.
        compose.click("记下第一个值得一起记住的日子")
        compose.type("名称", "在一起")
        // The date is confirmed without changing it, so it stays today.
        compose.click("选择日期"); compose.click("选好了")
        compose.click("保存")
        compose.waitFor { model.days().size == 1 && !shown("添加纪念日") }
        // The new day is saved as annual, even though the test never touched that setting.
        assertEquals(listOf("在一起", today().toString(), "true"), model.days().single().let { listOf(it.text("title"), it.text("date"), it.text("annual")) })
        menuOfTheDay("在一起"); compose.click("编辑")
        compose.type("名称", "在一起的日子")
        // The second toggle is the one that pins the day, as the "已置顶" check below shows.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.click("保存")
        // Revision 2 marks one successful edit after the create.
        compose.waitFor { model.days().single().optInt("revision") == 2 && shown("已置顶") }
        assertEquals("在一起的日子", model.days().single().text("title"))
        menuOfTheDay("在一起的日子"); compose.click("删除")
        compose.click("确定")
        compose.waitFor { model.days().isEmpty() && !shown("在一起的日子") }
    }

    // The row's menu button draws only the plus symbol: the clickable node without text beside the day's title.
    private fun menuOfTheDay(title: String) {
        // Scrolling fails when the row is not inside a scrollable container, so the error is
        // ignored and the row's current bounds are used.
        val row = compose.onNodeWithText(title).apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInRoot
        val buttons = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no text") { it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() })
        // The first button without text whose center falls between the row's top and its bottom
        // plus one row height. For a row from y 100 to 140, the band is 100..180.
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom + row.height }].performClick()
    }

    @Test
    fun dayChangedElsewhereKeepsTheInputOnlyOnceTheUserChoosesTo() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        // An annual day the model creates itself, at revision 1.
        model.settle { mutate("/anniversaries", "POST", json("title" to "在一起", "date" to "2020-05-20", "annual" to true, "pinned" to false)) }
        home(model)
        menuOfTheDay("在一起"); compose.click("编辑")
        compose.type("名称", "第一次见面")
        // The partner moves the date while my edit is open, which takes the day to revision 2.
        partner.api.request("/anniversaries/${model.days().single().identity()}", "PATCH", json("date" to "2020-05-21", "revision" to 1))
        model.resync()
        compose.waitFor { shown("这个日子刚有更新") }
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.click("保留我的输入，继续编辑")
        compose.click("保存")
        compose.waitFor { model.days().single().optInt("revision") == 3 }
        // My saved form carries its own date, so 2020-05-20 overrides the partner's 2020-05-21
        // along with my title.
        assertEquals(listOf("第一次见面", "2020-05-20"), model.days().single().let { listOf(it.text("title"), it.text("date")) })
    }

    @Test
    fun momentWithTextAndAPhotoBecomesAMemoryWithThatPhotoAndOpens() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val uri = Uri.parse("content://photos.test/7")
        // A content URI whose stream Robolectric answers with PNG bytes, to be handed back by the
        // picker.
        shadowOf(appContext().contentResolver).registerInputStreamSupplier(uri) { photoBytes(Bitmap.CompressFormat.PNG).inputStream() }
        home(model, listOf(uri))
        compose.click("记下今天的一件小事")
        compose.type("记录标题 *", "海边的傍晚")
        compose.type("记录正文", "风很大")
        // Adds the picked photo to the moment.
        compose.click("＋")
        compose.click("保存")
        compose.waitFor { shown("这次记录") && model.state.items("memories").isNotEmpty() && !model.busy }
        val memory = model.state.items("memories").single()
        val photo = model.state.items("media").single()
        assertEquals(listOf("海边的傍晚", "风很大", listOf(photo.identity())), listOf(memory.text("title"), memory.text("completion_note"), memory.ids("media_ids")))
        // Once the moment is saved its draft is cleared.
        assertNull(model.readDraft("direct-record:new"))
    }

    @Test
    fun draftLeftInTheEditorComesBackWhenItIsReopened() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        home(model)
        compose.click("记下今天的一件小事")
        compose.type("记录标题 *", "第一次做饭")
        // The draft is written while typing, before the editor is closed.
        compose.waitFor { model.readDraft("direct-record:new")?.text("title") == "第一次做饭" }
        compose.click("算了")
        // Leaving through "算了" offers to keep the draft, and the test keeps it.
        compose.click("保存草稿")
        compose.waitFor { !shown("记录正文") }
        compose.click("记下今天的一件小事")
        // Reopening the editor offers the saved draft instead of an empty form.
        compose.waitFor { shown("上次写到这里") }
        compose.click("继续编辑")
        compose.waitFor { shown("第一次做饭") }
        compose.click("保存")
        compose.waitFor { model.state.items("memories").map { it.text("title") } == listOf("第一次做饭") }
    }

}
