package cn.ralnorel.xiaowo

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONObject

private suspend fun changeAvatarResult(
    submissionAction: String,
    prepared: File,
    sent: Ref.BooleanRef,
    client: ApiClient,
    operation: String,
): JSONObject = when (submissionAction) {
    "upload" -> {
        if (!prepared.isFile) {
            error("待确认的头像副本不可用，暂时无法重试。")
        }
        val jpeg = prepared.readBytes()
        // Marked sent before the call, so a failed upload still counts as possibly sent; a missing
        // copy leaves it false.
        sent.element = true
        client.uploadAvatar(jpeg, operation)
    }
    "remove" -> {
        // Same rule as upload: set before the request can fail.
        sent.element = true
        client.request(
            "/me/avatar?operation_id=${operation}",
            "DELETE",
        )
    }
    else -> error("头像更改记录无效。")
}
