/*
 * Drives the albums tab through Compose UI tests under Robolectric, against the backend that
 * StandInRule sets up, with one signed-up model per test. Helpers seed photos and memories through
 * a separate ApiClient as another client would, then resync the model so the screen starts from
 * server state. Each test clicks through the screen by visible text or content description and
 * polls both the model and the semantics tree, because requests finish on the main looper while
 * recomposition follows the Compose clock. Partner scenarios pair the model first and then change
 * data under the open screen to reach the conflict and permission paths.
 */
package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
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
class AlbumsScreenTest {
    private val compose = createComposeRule()
    /**
     * StandInRule is the outermost rule and the compose rule the innermost, so the compose
     * activity starts after the other two rules are in place and is torn down before them.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(compose)

    /**
     * Lazy because JUnit builds the test instance before applying rules; creating the model in a
     * plain initializer would run before StandInRule and ComponentActivityDeclared take effect.
     */
    private val model by lazy { newModel().apply { signUp("xiaonan", "小南") } }

    /** The albums tab, with a document picker that answers with [picked]. */
    private fun show(picked: List<Uri> = emptyList()) {
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(picked)) {
                MaterialTheme(WarmColors, WarmShapes, WarmTypography) { AlbumsScreen(model) }
            }
        }
    }

    /**
     * A client separate from the model, built from the model's token by default and the signed-in
     * user's membership_version, so seeded data arrives the way another device's requests would.
     */
    private fun api(token: String = model.token) = ApiClient(BuildConfig.API_BASE_URL, token, model.state.obj("user").optLong("membership_version"))

    /** Photos uploaded as another client would; returns their ids once the model has them. */
    private fun seedPhotos(vararg captions: String, token: String = model.token): List<String> =
        captions.map { api(token).upload(photoBytes(), it, UUID.randomUUID().toString()).obj("photo").identity() }.also { synced() }

    /**
     * media_ids is sent as numbers, so every photo id must parse as a Long; an empty list creates
     * a memory with no photos.
     */
    private fun seedMemory(title: String, date: String, photos: List<String>): String =
        api().request("/memories", "POST", json("title" to title, "occurred_on" to date, "media_ids" to JSONArray(photos.map(String::toLong))))
            .obj("memory").identity().also { synced() }

    /**
     * Waiting on loading after resync keeps later assertions from reading state from before the
     * refresh.
     */
    private fun synced() {
        model.resync()
        waitUntil("refresh") { !model.loading }
    }

    /**
     * Throws if the model has no photo with that id, so callers poll only after the photo has
     * synced.
     */
    private fun photo(id: String): JSONObject = model.state.items("media").first { it.identity() == id }

    /** The model's requests finish on the main looper, the screen recomposes in compose's clock: both run. */
    private fun waitFor(condition: () -> Boolean) = waitUntil { compose.waitForIdle(); condition() }

    /**
     * Photos are labelled by their caption, so this waits until a photo with that caption has been
     * drawn.
     */
    private fun waitForImage(description: String) =
        waitFor { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun twoPickedPhotosOneCaptionedAreUploadedAsJpegAndShowUnderAllPhotos() {
        // One JPEG and one PNG, each a single colour, written to the cache dir so the picker can
        // hand back file URIs.
        val picked = listOf(Bitmap.CompressFormat.JPEG to 0xFF3366AA, Bitmap.CompressFormat.PNG to 0xFFAA6633).mapIndexed { index, (format, color) ->
            Uri.fromFile(File(appContext().cacheDir, "pick-$index").apply { writeBytes(photoBytes(format, color.toInt())) })
        }
        show(picked)
        compose.onNodeWithText("上传照片").performClick()
        waitFor { compose.onAllNodesWithText("上传这张").fetchSemanticsNodes().size == 2 }
        // Picking only queues the photos: the queue is keyed by each URI's string, and nothing has
        // been uploaded yet.
        assertEquals(picked.map(Uri::toString).toSet(), model.uploads.keys)
        // Only the first of the two caption fields is filled, so the expected captions are "海边"
        // and an empty string.
        compose.onAllNodesWithText("备注（可选）")[0].performTextInput("海边")
        compose.onNodeWithText("全部上传").performClick()
        waitFor { model.uploads.isEmpty() && model.state.items("media").size == 2 }
        compose.onNodeWithText("没有待上传的照片").assertExists()
        assertEquals(setOf("海边", ""), model.state.items("media").map { it.text("caption") }.toSet())
        model.state.items("media").forEach { photo -> // the PNG too
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), runBlocking { model.image(photo.identity(), thumbnail = false) }!!.take(2))
        }
        compose.onNodeWithContentDescription("返回相册").performClick()
        compose.onNodeWithText("全部照片").performClick()
        // The new photo shows up under all photos, found by its caption.
        waitForImage("海边")
    }

    @Test
    fun unreadablePhotoStaysQueuedForRetryUntilRemovedWhileAnotherUploadsAlone() {
        // Three bytes that no image decoder can read, so this upload fails on purpose.
        val bad = Uri.fromFile(File(appContext().cacheDir, "broken.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        val good = Uri.fromFile(File(appContext().cacheDir, "good.jpg").apply { writeBytes(photoBytes()) })
        show(listOf(bad, good))
        compose.onNodeWithText("上传照片").performClick()
        compose.onNodeWithText("全部上传").performClick()
        // The batch stops at the first failure: the broken photo offers a retry, the other waits.
        waitFor { !model.busy && compose.onAllNodesWithText("重试上传").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("无法读取这张照片，请换一张试试。").assertExists()
        // After the failure both URIs are still queued in pick order and no photo exists on the
        // server.
        assertEquals(listOf(bad.toString(), good.toString()), model.uploads.keys.toList())
        assertTrue(model.state.items("media").isEmpty())
        // The first removal button belongs to the broken photo, which leaves the good one with a
        // single "上传这张" button.
        compose.onAllNodesWithText("移出待上传")[0].performClick()
        compose.onNodeWithText("上传这张").performClick()
        waitFor { model.uploads.isEmpty() && model.state.items("media").size == 1 }
    }

    @Test
    fun albumIsCreatedFilledRenamedAndDeleted() {
        seedPhotos("一", "二")
        show()
        compose.onNodeWithText("新建相册").performClick()
        compose.onNodeWithText("给这段回忆起个名字").performTextInput("旅行")
        // Creating the album opens its photo picker straight away, showing a count of zero
        // selected.
        compose.onNodeWithText("创建并选照片").performClick()
        // The new album opens with its photo editor; tapping a photo takes it into the album.
        waitFor { compose.onAllNodesWithText("已选 0 张").fetchSemanticsNodes().isNotEmpty() }
        // Both photos must be drawn before either can be tapped.
        waitForImage("一"); waitForImage("二")
        compose.onNodeWithContentDescription("一").performClick()
        // After the first tap the test waits again for the second photo before clicking it.
        waitForImage("二")
        compose.onNodeWithContentDescription("二").performClick()
        compose.onNodeWithText("已选 2 张").assertExists()
        compose.onNodeWithText("完成").performClick()
        // The album holds both photos only once the editor's changes are saved, and the wait also
        // lets the following refresh finish.
        waitFor { model.state.items("albums").singleOrNull()?.ids("media_ids")?.size == 2 && !model.loading }
        compose.onNodeWithText("相册信息").performClick()
        compose.onNodeWithText("给这段回忆起个名字").performTextReplacement("海边旅行")
        compose.onNodeWithText("保存").performClick()
        waitFor { model.state.items("albums").single().text("title") == "海边旅行" }
        compose.onNodeWithText("删除这本相册").performClick()
        compose.onNodeWithText("确定").performClick()
        waitFor { model.state.items("albums").isEmpty() && !model.busy }
        // With the only album gone the screen falls back to its album list, headed "按相册".
        compose.onNodeWithText("按相册").assertExists()
    }

    /** Opens the photo captioned [caption] under all photos, then its caption editor. */
    private fun openCaptionEditor(caption: String) {
        show()
        compose.onNodeWithText("全部照片").performClick()
        waitForImage(caption)
        compose.onNodeWithContentDescription(caption).performClick()
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("编辑备注").performClick()
    }

    @Test
    fun captionIsEditedThenPhotoGoesToRecycleBinAndIsRestored() {
        // The first seeded id, found by destructuring.
        val (id) = seedPhotos("一")
        openCaptionEditor("一")
        compose.onNodeWithText("写一句备注").performTextReplacement("海边的风")
        compose.onNodeWithText("保存").performClick()
        waitFor { photo(id).text("caption") == "海边的风" }
        compose.onNodeWithText("更多").performClick()
        // The first click opens the confirmation dialog, whose confirm button carries the same
        // label and is clicked two lines below.
        compose.onNodeWithText("移入回收站").performClick()
        compose.onNodeWithText("移入回收站？").assertExists()
        compose.onNodeWithText("移入回收站").performClick()
        // A non-blank deleted_at means the photo is in the recycle bin.
        waitFor { photo(id).text("deleted_at").isNotBlank() && !model.loading }
        // With the only photo binned, all photos shows its empty-state text.
        compose.onNodeWithText("第一张，留给今天").assertExists()
        compose.onNodeWithText("回收站").performClick()
        compose.onNodeWithText("海边的风").assertExists()
        compose.onNodeWithText("恢复").performClick()
        // Restoring clears deleted_at, and the bin shows its empty text again.
        waitFor { photo(id).text("deleted_at").isBlank() && !model.loading }
        compose.onNodeWithText("回收站是空的").assertExists()
    }

    @Test
    fun captionSavedMeanwhileByPartnerMustBeCheckedBeforeMineIsSaved() {
        // The partner gets its own token and API client, so its changes reach the server without
        // going through this model.
        val partner = model.pairWithPartner()
        val (id) = seedPhotos("一")
        openCaptionEditor("一")
        compose.onNodeWithText("写一句备注").performTextReplacement("我的备注")
        // The partner saves at revision 1 while my edit is open, so after the sync the editor asks
        // me to check theirs before saving mine.
        partner.api.request("/media/$id", "PATCH", json("caption" to "对方的备注", "revision" to 1))
        synced()
        compose.onNodeWithText("已核对，保留我的输入").performClick()
        compose.onNodeWithText("保存").performClick()
        // Revision 1 was the upload, 2 the partner's save and 3 mine, which replaces their
        // caption.
        waitFor { photo(id).text("caption") == "我的备注" && photo(id).optInt("revision") == 3 }
        // The partner's photo in the recycle bin offers no restore to me.
        val (theirs) = seedPhotos("对方的照片", token = partner.token)
        // The partner deletes its own photo at revision 1, putting it in the shared recycle bin.
        partner.api.request("/media/$theirs?revision=1", "DELETE")
        synced()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("回收站").performClick()
        compose.onNodeWithText("对方的照片").assertExists()
        // Only the partner may restore its photo, so my bin lists it without a restore button.
        compose.onNodeWithText("恢复").assertDoesNotExist()
    }

    @Test
    fun experiencesPageWithinTheirPhotosAndLinkingShowsThePhotoInTheMemory() {
        // Four photos: two for the sea memory, one for the hill memory and one left unlinked.
        val (a, b, c, loose) = seedPhotos("海1", "海2", "山", "散步")
        seedMemory("看海", "2024-06-01", listOf(a, b))
        seedMemory("爬山", "2024-03-01", listOf(c))
        // A memory with no photos, kept so the loose photo can be linked to it later.
        val walk = seedMemory("傍晚散步", "2024-01-01", emptyList())
        show()
        compose.onNodeWithText("按经历").performClick()
        // Newest experience first; the memory without photos is no experience.
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("看海") < top("爬山"))
        compose.onNodeWithText("傍晚散步").assertDoesNotExist()
        // The photo in no memory is reached only through this link to all photos.
        compose.onNodeWithText("未关联经历的照片，在全部照片里  ›").assertExists()
        waitForImage("海1")
        compose.onNodeWithContentDescription("海1").performClick()
        // Opening "海1" shows it as the first of the two photos of that memory.
        compose.onNodeWithText("1 / 2").assertExists()
        compose.onNodeWithText("下一张").performClick()
        compose.onNodeWithText("2 / 2").assertExists()
        compose.onNodeWithText("看这次记录  ›").performClick()
        // Opening the memory puts its title on screen a second time, over the experience list.
        waitFor { compose.onAllNodesWithText("看海").fetchSemanticsNodes().size == 2 }
        // Closing the first "关闭" node returns to the list, leaving one copy of the title.
        compose.onAllNodesWithText("关闭")[0].performClick()
        waitFor { compose.onAllNodesWithText("看海").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("未关联经历的照片，在全部照片里  ›").performClick()
        waitForImage("散步")
        compose.onNodeWithContentDescription("散步").performClick()
        // Linking the loose photo to the photo-less memory, chosen by its title.
        compose.onNodeWithText("关联到我写过的小事  +").performClick()
        compose.onNodeWithText("傍晚散步").performClick()
        compose.onNodeWithText("加入这次记录").performClick()
        // The memory now holds exactly the loose photo.
        waitFor { model.state.items("memories").first { it.identity() == walk }.ids("media_ids") == listOf(loose) }
        // The linked memory opens and shows the photo, beside the grid's copy behind it.
        waitFor { compose.onAllNodesWithContentDescription("散步").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("傍晚散步").assertExists()
    }
}
