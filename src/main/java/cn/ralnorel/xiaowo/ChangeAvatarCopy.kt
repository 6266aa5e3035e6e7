/*
 * Writes avatar JPEG bytes to a temporary file, then renames it into place.
 */
package cn.ralnorel.xiaowo

import java.io.File

private suspend fun changeAvatarCopy(temporary: File, jpeg: ByteArray?, prepared: File) {
    // Null bytes throw IllegalStateException before anything is written.
    temporary.writeBytes(checkNotNull(jpeg))
    // A false return from renameTo becomes an IllegalStateException.
    if (!temporary.renameTo(prepared)) {
        error("无法保存头像副本，请重试。")
    }
}
