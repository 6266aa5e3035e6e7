package cn.ralnorel.xiaowo

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun AppModel.uploadBatch(
    images: List<Pair<Uri, String>>,
    expectedToken: String,
    progress: (Uri, Boolean, String) -> Unit,
    client: ApiClient,
) {
    try {
        // Only the first nine images are handled.
        for ((uri, name) in images.take(9)) {
            // Stop once the session token changes; nothing is reported for an old session.
            if (token != expectedToken) break
            val operation = "upload:$uri:$name"
            val key = operationFor(operation)
            var requestSent = false
            try {
                withContext(Dispatchers.IO) {
                    // Named by operation key, so a retry reuses the prepared copy.
                    val file = File(context.noBackupFilesDir, "pending-photo-$key.jpg")
                    if (file.exists().not()) {
                        val bytes = PhotoPreparation.jpeg(context, uri)
                        val temporary = File(context.noBackupFilesDir, "pending-photo-$key.tmp")
                        // Write then rename, so a half-written copy never looks complete.
                        temporary.writeBytes(bytes)
                        if (temporary.renameTo(file).not()) {
                            error("无法保存待上传副本。")
                        }
                    }
                    // After this the server may have received it.
                    requestSent = true
                    client.upload(file.readBytes(), name, key)
                }
                if (token == expectedToken) {
                    progress(uri, true, "已上传")
                    finishOperation(operation)
                    File(context.noBackupFilesDir, "pending-photo-$key.jpg").delete()
                }
            } catch (error: Exception) {
                if (token == expectedToken) {
                    // Ambiguous failures keep operation and copy for a retry with the same key.
                    if (requestSent.not() || definitive(error)) {
                        finishOperation(operation)
                        File(context.noBackupFilesDir, "pending-photo-$key.jpg").delete()
                    }
                    progress(uri, false, error.message ?: "上传失败")
                    failure(error)
                }
                // The first failure ends the batch.
                break
            } finally {
                // The session changed: drop the local copy unless another operation still needs it
                if (token != expectedToken && pendingOperations.values.contains(key).not()) {
                    listOf("jpg", "tmp").forEach {
                        File(context.noBackupFilesDir, "pending-photo-$key.$it").delete()
                    }
                }
            }
        }
        if (token == expectedToken) refresh()
    } finally {
        setBusy(false)
    }
}
