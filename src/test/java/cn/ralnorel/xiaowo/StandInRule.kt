package cn.ralnorel.xiaowo

import cn.ralnorel.xiaowo.standin.StandInServer
import java.net.HttpURLConnection
import java.net.URI
import org.junit.rules.ExternalResource

/**
 * Runs the tests against the stand-in API server (stubs/): one server per JVM on the port of
 * BuildConfig.API_BASE_URL, started on first use and emptied before each test. It also lets the
 * JVM's HttpURLConnection send PATCH, as Android's does.
 */
class StandInRule : ExternalResource() {
    val server: StandInServer get() = shared
    val bootstrapCode: String get() = shared.bootstrapCode

    override fun before() {
        enablePatch()
        shared.reset()
    }

    companion object {
        val PORT = URI(BuildConfig.API_BASE_URL).port
        val shared: StandInServer by lazy { StandInServer(PORT).also { it.start() } }
    }
}

/**
 * The JVM's HttpURLConnection refuses PATCH: its private static `methods` array lists the verbs
 * it accepts. PATCH takes the slot of TRACE, which the app never sends. Needs
 * `--add-opens java.base/java.net=ALL-UNNAMED`.
 */
fun enablePatch() = synchronized(HttpURLConnection::class.java) {
    val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val methods = field.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}
