package cn.ralnorel.xiaowo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private suspend fun AppModel.createInviteWork(
    customCode: String?,
    client: ApiClient,
    expectedToken: String,
    done: (JSONObject?, String?) -> Unit
) {
    try {
        val body = JSONObject().apply {
            // A null code leaves invite_code out of the body; a given code is sent trimmed.
            customCode?.let { put("invite_code", it.trim()) }
        }
        val response = withContext(Dispatchers.IO) { createInviteResult(client, body) }
        // Ignore the result if the session changed while the request was running
        if (token == expectedToken) {
            offline = false
            done(response, null)
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so it is never reported as a failed invite.
        if (error is CancellationException) throw error
        if (token == expectedToken) {
            failure(error)
            done(null, error.message ?: "邀请码暂未生成，请重试。")
            // A 409 while still signed in triggers a refresh.
            if ((error as? ApiFailure)?.status == 409 && authenticated) refresh(true)
        }
    } finally {
        // busy is cleared even when the result is discarded or the coroutine is cancelled.
        busy = false
    }
}
