package cn.ralnorel.xiaowo

import android.content.Context

/**
 * The app's private key/value store on this device: session, cached state, drafts and pending
 * operations. A missing key reads as "".
 */
class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("xiaowo_session", Context.MODE_PRIVATE)

    fun read(key: String): String = preferences.getString(key, null) ?: ""

    fun write(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    /**
     * Drops the session and what belongs to it; drafts and pending operations only when asked.
     */
    fun clearSession(clearDrafts: Boolean) {
        val editor = preferences.edit()
        listOf("token", "state", "synced_at", "uploads", "record_upload_results").forEach(editor::remove)
        if (clearDrafts) listOf("drafts", "operations").forEach(editor::remove)
        editor.commit()
    }

    /**
     * Writes the cached state only while the given token is still the stored one and [current]
     * still holds.
     */
    @Synchronized
    fun writeCache(token: String, state: String, syncedAt: String, current: () -> Boolean = { true }) {
        if (read("token") != token || !current()) return
        preferences.edit().putString("state", state).putString("synced_at", syncedAt).commit()
    }
}
