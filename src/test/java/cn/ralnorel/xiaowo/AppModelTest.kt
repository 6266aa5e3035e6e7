/*
 * Checks AppModel sign-in, session restore and revision conflicts against the backend that
 * StandInRule provides. Each test builds models through newModel, and a second model sees the
 * session the first one stored, which is how the restart test reads a restart. Every request is
 * asynchronous, so tests poll busy, loading or the state rather than asserting straight after a
 * call.
 */
package cn.ralnorel.xiaowo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppModelTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun wrongPasswordIsRefusedThenTheRightOneSignsIn() {
        newModel().signUp("xiaonan", "小南")
        // This model picks up the session signUp just stored, so localLogout is needed to start
        // signed out.
        val model = newModel().apply { localLogout() }
        model.authenticate("login", json("username" to "xiaonan", "password" to "wrong-password"))
        waitUntil("refusal") { !model.busy }
        assertFalse(model.authenticated)
        assertEquals("账号或密码不正确，请检查后重试。", model.message)
        model.authenticate("login", json("username" to "xiaonan", "password" to "password-123"))
        // Signing in also loads the state: the test waits until the user's display name has
        // arrived and loading has ended.
        waitUntil("sign-in") { model.state.obj("user").text("display_name") == "小南" && !model.loading }
        assertTrue(model.authenticated)
    }


    @Test
    fun restartKeepsSessionAndState() {
        val first = newModel()
        first.signUp("xiaonan", "小南")
        val restarted = newModel()
        assertTrue(restarted.authenticated)
        // A fresh model restores the token, the user state and an empty message without signing in
        // again.
        assertEquals(first.token, restarted.token)
        assertEquals("小南", restarted.state.obj("user").text("display_name"))
        assertEquals("", restarted.message)
    }

    @Test
    fun patchArrivesAsPatchAndStaleRevisionBringsConflictAndQuietRefresh() {
        val model = newModel()
        model.signUp("xiaonan", "小南")
        model.mutate("/auth/me", "PATCH", json("display_name" to "南南"))
        waitUntil("nickname") { model.state.obj("user").text("display_name") == "南南" }
        // Taken before the partner's change, so it is one revision behind once the partner saves.
        val stale = model.state.obj("space").optInt("revision")
        val partner = model.pairWithPartner()
        partner.api.request("/space", "PATCH", json("revision" to model.state.obj("space").optInt("revision"), "name" to "我们的窝"))
        // Sending the old revision makes the server answer 409; the model then refreshes quietly
        // and shows the partner's name, "我们的窝".
        model.mutate("/space", "PATCH", json("revision" to stale, "name" to "旧名字"))
        waitUntil("conflict and refresh") { model.state.obj("space").text("name") == "我们的窝" && !model.busy && !model.loading }
        assertTrue(model.message, model.message.contains("HTTP 409"))
    }




}
