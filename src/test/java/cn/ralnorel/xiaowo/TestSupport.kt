package cn.ralnorel.xiaowo

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

fun appContext(): Context = ApplicationProvider.getApplicationContext()

fun newModel() = AppModel(appContext(), CoroutineScope(SupervisorJob() + Dispatchers.Main))

/** Runs the main looper until [condition] holds: the model's work hops between IO and main. */
fun waitUntil(what: String = "condition", timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** Signs up through the app's own call, as AuthScreen does, and waits for the first /me. */
fun AppModel.signUp(username: String, displayName: String, route: String = "bootstrap", code: String = StandInRule.shared.bootstrapCode) {
    val codeKey = if (route == "bootstrap") "bootstrap_code" else "invite_code"
    authenticate(route, json("username" to username, "password" to "password-123", "display_name" to displayName, codeKey to code))
    waitUntil("sign-up of $username") { authenticated && !busy && !loading && state.has("members") }
}

/** A fresh /me after another phone's change: waits out a refresh already under way, then starts one. */
fun AppModel.resync() {
    waitUntil("refresh under way") { !loading }
    refresh()
}

/** The partner, on another phone: plain API calls as another client. */
class Partner(val token: String) {
    fun me(): JSONObject = ApiClient(BuildConfig.API_BASE_URL, token).request("/me")
    val api get() = ApiClient(BuildConfig.API_BASE_URL, token, me().obj("user").optLong("membership_version"))

    companion object {
        fun join(inviteCode: String, username: String = "partner", displayName: String = "小北"): Partner =
            Partner(ApiClient(BuildConfig.API_BASE_URL, "").request("/auth/join", "POST", json(
                "username" to username, "password" to "password-456", "display_name" to displayName, "invite_code" to inviteCode,
            )).text("token"))
    }
}

/** A couple: this phone's model signed up with the bootstrap code, the partner joined by invite. */
fun AppModel.pairWithPartner(): Partner {
    var code = ""
    createInvite(null) { invite, _ -> code = invite?.text("code").orEmpty() }
    waitUntil("invite") { code.isNotBlank() && !busy }
    return Partner.join(code).also {
        resync()
        waitUntil("two members") { state.items("members").size == 2 && !loading }
    }
}

/** The system's animation switch turned off: the app's idle animations stop, so Compose gets idle. */
fun animationsOff() = Settings.Global.putFloat(appContext().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)

fun ComposeTestRule.shown(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) = waitUntil(timeoutMillis) { shown(text) }

/** Waits, idling the main looper too: the model's results come back through it. */
fun ComposeTestRule.waitFor(what: ComposeTestRule.() -> Boolean) = waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

fun ComposeTestRule.click(text: String, index: Int = 0) = onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()

fun ComposeTestRule.type(field: String, value: String) = onNodeWithText(field).apply { performTextClearance() }.performTextInput(value)

fun AppModel.settle(call: AppModel.() -> Unit) { call(); waitUntil("settled") { !busy && !loading } }

/** A picture of one colour, as a gallery hands it over. */
fun photoBytes(format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, color: Int = 0xFF3366AA.toInt(), width: Int = 64, height: Int = 48): ByteArray =
    ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(format, 90, it) }.toByteArray()

/** The system's document picker, answered with [picked]. */
class Picker(val picked: List<Uri>) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, picked)
        }
    }
}

/** createComposeRule starts androidx's ComponentActivity, which the app's manifest doesn't declare: Robolectric is told of it. */
class ComponentActivityDeclared : ExternalResource() {
    override fun before() {
        shadowOf(appContext().packageManager).addActivityIfNotPresent(ComponentName(appContext(), ComponentActivity::class.java))
    }
}
