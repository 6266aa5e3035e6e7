/*
 * Tests TasksScreen against the server StandInRule provides, each test composing the screen for a
 * freshly signed-up model and, where needed, a partner that changes data through plain API calls.
 * Setup writes from this phone go through settle, so the model's state already holds them when the
 * screen is shown. Checks mix on-screen text, through shown, with the model's synced tasks and
 * memories, and sometimes the partner's own /me. The scenarios cover adding, editing and deleting
 * in the editor, a conflict when the partner edits the open task, recording a task as done,
 * pending confirmations and memories.
 */
package cn.ralnorel.xiaowo

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TasksTest {
    private val compose = createComposeRule()
    /**
     * ComponentActivityDeclared must run before the compose rule, which launches a plain
     * ComponentActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(compose)

    /**
     * Looks a task up by title in the model's state; first throws NoSuchElementException when
     * nothing matches, which fails the test.
     */
    private fun AppModel.task(title: String) = state.items("tasks").first { it.text("title") == title }

    private fun screen(model: AppModel) = compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography) { TasksScreen(model) } }

    @Test
    fun taskIsAddedEditedAndDeletedInTheEditor() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        screen(model)
        compose.click("添愿望")
        compose.type("这件事", "一起看海")
        compose.click("添上")
        // The add form has closed and the list header counts one wish.
        compose.waitFor { !shown("添一件想做的小事") && shown("想做 · 1") }
        assertEquals("一起看海", model.state.items("tasks").single().text("title"))
        compose.click("更多"); compose.click("编辑这件小事")
        compose.type("这件事", "一起去看海")
        compose.click("保存")
        compose.waitFor { !shown("编辑小事") && shown("一起去看海") }
        // A new task has revision 1, the value the partner's PATCH below also sends, so one save
        // here makes it 2.
        assertEquals(2, model.task("一起去看海").optInt("revision"))
        // Delete sits inside the editor behind a confirmation, hence four clicks in a row.
        compose.click("更多"); compose.click("编辑这件小事"); compose.click("删除这件事"); compose.click("确认删除")
        compose.waitFor { !shown("编辑小事") && model.state.items("tasks").isEmpty() }
    }

    @Test
    fun editorOnATaskChangedElsewhereBlocksSavingUntilReloaded() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        // Created through the model so that its state holds the task before the editor opens.
        model.settle { mutate("/tasks", "POST", json("title" to "一起看海")) }
        screen(model)
        compose.click("更多"); compose.click("编辑这件小事")
        // The partner edits at revision 1, the revision the open editor was loaded with.
        partner.api.request("/tasks/${model.task("一起看海").identity()}", "PATCH", json("title" to "一起去海边", "revision" to 1))
        // resync waits out any refresh in progress, then fetches /me, so the model sees the
        // partner's edit while the editor is still open.
        model.resync()
        compose.waitFor { shown("清单刚和页面不一样") }
        // While the editor is out of date, delete is hidden and save is disabled.
        assertFalse(compose.shown("删除这件事"))
        compose.onNodeWithText("保存").assertIsNotEnabled()
        // Reloading takes in the partner's version; the save below must then replace the partner's
        // title.
        compose.click("重新载入")
        compose.waitFor { !shown("清单刚和页面不一样") }
        compose.type("这件事", "一起去海边散步")
        compose.click("保存")
        compose.waitFor { model.state.items("tasks").single().text("title") == "一起去海边散步" }
    }

    @Test
    fun taskRecordedAsDoneBecomesAMemoryAndLeavesTheActiveList() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        model.settle { mutate("/tasks", "POST", json("title" to "一起做早餐")) }
        screen(model)
        compose.click("记下这次")
        // The completion note becomes the memory's completion_note.
        compose.type("这次怎么做的？", "煎了两个蛋")
        compose.click("保存")
        compose.waitFor { shown("这次记录") && shown("想做 · 0") && shown("已记录 · 1") }
        val memory = model.state.items("memories").single()
        // The memory keeps the task's title and note and links back to the task by id.
        assertEquals(listOf("一起做早餐", "煎了两个蛋", model.task("一起做早餐").identity()), listOf(memory.text("title"), memory.text("completion_note"), memory.text("task_id")))
        assertEquals("done", model.task("一起做早餐").text("status"))
    }

    @Test
    fun partnersPendingTaskIsConfirmedAndOwnIsWithdrawn() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        val theirs = partner.api.request("/tasks", "POST", json("title" to "一起去爬山"))
        // The partner submits its own task with a note; this one waits for this phone to confirm.
        partner.api.request("/tasks/${theirs.identity()}/transition", "POST", json("action" to "submit", "revision" to 1, "completion_note" to "爬到山顶了"))
        val mine = partner.api.request("/tasks", "POST", json("title" to "一起看电影"))
        // The partner created this task, but this phone submits it, so it becomes this phone's own
        // pending item to withdraw.
        model.settle { mutate("/tasks/${mine.identity()}/transition", "POST", json("action" to "submit", "revision" to 1)) }
        screen(model)
        // The banner counts both pending tasks.
        compose.click("2 件旧版小事待确认")
        compose.waitFor { shown("旧版待确认的小事") && shown("爬到山顶了") }
        compose.click("确认这次完成")
        compose.waitFor { model.task("一起去爬山").text("status") == "done" }
        assertEquals("爬到山顶了", model.state.items("memories").single().text("completion_note"))
        compose.click("撤回待确认")
        // Withdrawing puts the task back to wanted.
        compose.waitFor { model.task("一起看电影").text("status") == "wanted" && shown("已经处理好了") }
    }

    @Test
    fun memoryOpenedFromTheListIsMarkedReadEditedAndDeleted() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        // One memory written by the partner and one by this phone, so ownership differs between
        // them.
        partner.api.request("/memories", "POST", json("title" to "海边的傍晚", "completion_note" to "风很大", "occurred_on" to "2024-05-20"))
        model.settle { mutate("/memories", "POST", json("title" to "第一次做饭", "completion_note" to "有点咸", "occurred_on" to "2024-06-01")) }
        screen(model)
        compose.click("已记录 · 2")
        compose.click("海边的傍晚")
        // Opening the partner's memory must add this user's id to read_by, as the partner's /me
        // reports it.
        compose.waitFor { partner.me().items("memories").first { it.text("title") == "海边的傍晚" }.ids("read_by").contains(model.userId) }
        // The partner's memory offers no 管理 here.
        assertFalse(compose.shown("管理"))
        compose.click("关闭")
        compose.click("第一次做饭")
        compose.click("管理"); compose.click("编辑记录")
        compose.type("记录正文", "煮了面，有点咸")
        compose.click("保存")
        compose.waitFor { shown("这次记录") && shown("煮了面，有点咸") && model.state.items("memories").first { it.text("title") == "第一次做饭" }.optInt("revision") == 2 }
        compose.click("管理"); compose.click("删除记录")
        // Waits until exactly one node reads 删除记录, so the click that follows hits a single button.
        compose.waitFor { compose.onAllNodesWithText("删除记录").fetchSemanticsNodes().size == 1 }
        compose.click("删除记录")
        compose.waitFor { !shown("这次记录") && model.state.items("memories").map { it.text("title") } == listOf("海边的傍晚") }
        // The deletion also reaches the partner, whose /me lists only its own memory.
        assertEquals(listOf("海边的傍晚"), partner.me().items("memories").map { it.text("title") })
    }
}
