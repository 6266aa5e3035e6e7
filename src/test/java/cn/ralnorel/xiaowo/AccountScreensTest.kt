package cn.ralnorel.xiaowo

import android.app.Activity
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
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(ComponentActivityDeclared()).around(compose)

    private fun show(content: @Composable () -> Unit) = compose.setContent { MaterialTheme(WarmColors, WarmShapes, WarmTypography, content) }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun avatarChangeUploadsA512JpegThatThePartnerSees() {
        val model = newModel().apply { signUp("xiaonan", "小南") }
        val partner = model.pairWithPartner()
        val photo = Uri.parse("content://photos.test/avatar")
        shadowOf(appContext().contentResolver).registerInputStream(photo, png(800, 600).inputStream())
        show { CoupleAvatars(model, model.state.items("members")) {} }
        compose.onNodeWithContentDescription("我的头像").performClick()
        click("选择照片")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitForText("拖动照片")
        click("保存头像")
        waitUntil("avatar saved") { !model.busy && model.state.items("members").first { it.identity() == model.userId }.text("avatar_version").isNotBlank() }
        val mine = partner.me().items("members").first { it.text("display_name") == "小南" }
        val bytes = partner.api.download("/members/${mine.identity()}/avatar/${mine.text("avatar_version")}")
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(512 to 512, decoded.width to decoded.height)
    }

    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF88AA55.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
