package cn.ralnorel.xiaowo

import android.net.Uri

/**
 * Throws when no output stream opens; use closes it afterwards.
 */
private fun AppModel.exportToWork(destination: Uri, client: ApiClient, path: String) {
    (context.contentResolver.openOutputStream(destination)
        ?: throw IllegalStateException("无法写入所选位置。")).use {
        client.downloadTo(path, it)
    }
}
