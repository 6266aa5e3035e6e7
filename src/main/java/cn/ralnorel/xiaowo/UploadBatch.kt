/*
 * Uploads a photo as JPEG through ApiClient after saving a prepared copy under noBackupFilesDir,
 * and marks requestSent once the upload call is reached.
 */
package cn.ralnorel.xiaowo

import android.net.Uri

import kotlin.jvm.internal.Ref

import org.json.JSONObject

private fun AppModel.uploadPreparedPhoto(
    operationKey: String,
    uri: Uri,
    requestSent: Ref.BooleanRef,
    client: ApiClient,
    caption: String
): JSONObject {
    // A prepared copy is kept per operation key so a retried upload reuses it
    val pending = java.io.File(context.noBackupFilesDir, "pending-photo-$operationKey.jpg")
    if (!pending.exists()) {
        val bytes = PhotoPreparation.jpeg(context, uri)
        // Writing to a .tmp file and then renaming means an interrupted write leaves no partial
        // .jpg for a retry to reuse.
        val temporary = java.io.File(context.noBackupFilesDir, "pending-photo-$operationKey.tmp")
        temporary.writeBytes(bytes)
        check(temporary.renameTo(pending)) { "无法保存待上传副本。" }
    }
    // Set before the call, so it is already true if upload throws.
    requestSent.element = true
    return client.upload(pending.readBytes(), caption, operationKey)
}
