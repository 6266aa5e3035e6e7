package cn.ralnorel.xiaowo

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.junit.Assert.fail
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

fun ComposeTestRule.waitForText(text: String) = waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
