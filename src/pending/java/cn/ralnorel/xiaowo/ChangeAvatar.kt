package cn.ralnorel.xiaowo

import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.changeAvatar(
    retry: Boolean,
    submissionAction: String,
    expectedToken: String,
    operation: String,
    prepared: File,
    temporary: File,
    done: (Boolean, String) -> Unit,
    jpeg: ByteArray?,
    client: ApiClient
) {
    val commitUnknown = Ref.BooleanRef()
    var success = false
    var message = ""

    fun cleanupSubmissionFiles() {
        // Files are deleted only after the session changed and no pending entry still refers to
        // this operation, so a retry can reuse them.
        val idle = token != expectedToken && !pendingOperations.values.contains(operation)
        if (idle) {
            prepared.delete()
            temporary.delete()
        }
    }

    fun finish() {
        cleanupSubmissionFiles()
        setBusy(false)
        // The callback fires only while the same session is still active.
        if (token == expectedToken) done(success, message)
    }

    try {
        if (!retry) {
            if (submissionAction == "upload") {
                withContext(Dispatchers.IO) {
                    temporary.writeBytes(
                        jpeg ?: throw IllegalStateException("最终上传图片提交时已不存在。")
                    )
                    // A prepared file left by an earlier attempt is kept; the new bytes remain in
                    // the temporary file.
                    if (!prepared.exists()) check(temporary.renameTo(prepared)) {
                        "最终上传文件提交失败。"
                    }
                }
            }
            if (token != expectedToken) return
            // The draft is written before the request, and retries skip this step and reuse the
            // existing draft.
            writeDraft(
                "avatar_change",
                json("operation" to operation, "action" to submissionAction)
            )
        }
        val result = withContext(Dispatchers.IO) {
            loadAvatarResult(submissionAction, prepared, commitUnknown, client, operation)
        }
        if (token != expectedToken) return
        if (identity(result) != userId) {
            error("头像返回信息不匹配，请重试确认。")
        }
        stateRevision += 1
        clearDraft("avatar_change")
        finishOperation("avatar-change")
        prepared.delete()
        temporary.delete()
        success = true
        setOffline(false)
        message = if (submissionAction == "remove") "已恢复默认头像" else "头像已更换"
        success = true
        try {
            val current = withContext(Dispatchers.IO) {
                loadFreshState(client)
            }
            if (token != expectedToken) return
            setState(current)
            lastSync = Instant.now().toString()
            store.writeCache(expectedToken, current.toString(), lastSync)
            if (obj(current, "user").text("avatar_version") !=
                result.text("avatar_version")
            ) {
                message = "已同步当前头像"
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (token == expectedToken) failure(error, true)
            // The change was already confirmed, so a failed refresh leaves success true.
            message = "更改已确认，暂未读取到最新头像，请稍后刷新。"
        }
        setMessage(message)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (token == expectedToken) {
            // && binds first: clean up on a first attempt without commitUnknown set, or on a
            // definitive error; otherwise the draft and files stay for a retry.
            if (!commitUnknown.element && !retry || definitive(error)) {
                clearDraft("avatar_change")
                finishOperation("avatar-change")
                prepared.delete()
                temporary.delete()
            }
            message = error.message ?: "头像更改未确认，请重试。"
            failure(error)
        }
    } finally {
        finish()
    }
}
