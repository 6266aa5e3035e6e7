package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the app as a user opens it. Robolectric is the Android host here; it runs
 * MainActivity against the stand-in API server, then writes what the screen shows to
 * target/start.png and prints the texts on it. Not part of the test run: `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val standIn = StandInRule()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(app)

    @Test
    fun start() {
        println("Stand-in API server: ${BuildConfig.API_BASE_URL}/api/v1 · bootstrap code: ${standIn.bootstrapCode}")
        // The host's clock is stepped by hand: the app's idle animations never end. The entrance
        // (the cat in a box) plays for about a second.
        app.mainClock.autoAdvance = false
        app.mainClock.advanceTimeBy(3_000)
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("What the screen shows: ${png.absolutePath}")
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
