package cn.ralnorel.xiaowo

import android.net.Uri
import java.io.File
import org.json.JSONObject

private suspend fun AppModel.uploadForRecord(
    operation: String,
    uri: Uri,
    client: ApiClient,
    onRequestSent: () -> Unit,
): JSONObject {
    // Keyed by operation, so retries resend the same prepared copy.
    val file = File(context.noBackupFilesDir, "pending-photo-$operation.jpg")
    if (file.exists().not()) {
        val bytes = PhotoPreparation.jpeg(context, uri)
        val temporary = File(context.noBackupFilesDir, "pending-photo-$operation.tmp")
        temporary.writeBytes(bytes)
        if (temporary.renameTo(file).not()) {
            error("无法保存待上传副本。")
        }
    }
    // Called first: the request may reach the server even if it throws.
    onRequestSent()
    return client.upload(file.readBytes(), "", operation)
}
