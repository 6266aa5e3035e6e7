/*
 * Turns a picked Uri into a Bitmap from PhotoPreparation's JPEG bytes. It throws a user-facing
 * IllegalArgumentException when decoding returns null.
 */
package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal suspend fun decodedPhoto(model: AppModel, uri: Uri): Bitmap {
    val bytes = PhotoPreparation.jpeg(model.context, uri)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw IllegalArgumentException("无法读取这张照片，请换一张试试。")
}
