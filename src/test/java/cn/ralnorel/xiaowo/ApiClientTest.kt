/*
 * Checks how ApiClient.validateServer normalises and refuses server addresses. Accepted values are
 * trimmed and lose their trailing slash; anything with a path, query or user info is refused, as
 * is any scheme-less address or remote http, even in debug. Plain http is allowed only to a local
 * host, and only when debug is true.
 */
package cn.ralnorel.xiaowo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiClientTest {
    @Test
    fun validateServerKeepsHttpsDomainsAndDropsTrailingSlash() {
        assertEquals("https://app.example.com", ApiClient.validateServer(" https://app.example.com/ "))
        assertEquals("https://app.example.com:8443", ApiClient.validateServer("https://app.example.com:8443"))
    }

    @Test
    fun validateServerRefusesPathsQueriesAccountsAndRemoteHttp() {
        listOf(
            "https://app.example.com/api",
            "https://app.example.com?x=1",
            "https://user@app.example.com",
            "http://app.example.com",
            "app.example.com",
        ).forEach { value -> assertThrows(value, IllegalArgumentException::class.java) { ApiClient.validateServer(value, debug = true) } }
    }

    @Test
    fun validateServerAllowsLocalHttpInDebugOnly() {
        assertEquals("http://127.0.0.1:8765", ApiClient.validateServer("http://127.0.0.1:8765/", debug = true))
        assertEquals("http://localhost:8765", ApiClient.validateServer("http://localhost:8765", debug = true))
        // The same local address is refused once debug is false.
        assertThrows(IllegalArgumentException::class.java) { ApiClient.validateServer("http://127.0.0.1:8765", debug = false) }
        // The debug variant, which the tests build, points the app at the local stand-in.
        assertEquals(BuildConfig.API_BASE_URL, ApiClient.validateServer(BuildConfig.API_BASE_URL))
    }
}
