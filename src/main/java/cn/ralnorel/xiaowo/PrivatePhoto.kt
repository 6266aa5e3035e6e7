package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes the whole array; BitmapFactory returns null for bytes it cannot decode.
 */
private fun decodePrivatePhoto(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
