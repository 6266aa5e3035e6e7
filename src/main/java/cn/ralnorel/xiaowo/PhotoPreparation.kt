/*
 * Re-encodes a picked image as JPEG at quality 90. If the result exceeds LIMIT, it halves the
 * bitmap's width and height and tries again until the bytes fit.
 */
package cn.ralnorel.xiaowo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Turns a picked image into the JPEG that is uploaded: decoded, re-encoded, within the 20 MB cap.
 */
object PhotoPreparation {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes. An output of exactly this size is accepted.
     */
    private const val LIMIT = 20 * 1024 * 1024

    fun jpeg(context: Context, uri: Uri): ByteArray {
        var bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            ?: throw IllegalArgumentException("无法读取这张照片，请换一张试试。")
        while (true) {
            val out = ByteArrayOutputStream()
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) { "无法处理这张照片，请换一张试试。" }
            if (out.size() <= LIMIT) return out.toByteArray()
            // Integer halving, e.g. 4001×3000 → 2000×1500. The loop then re-encodes the smaller
            // bitmap.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
        }
    }
}
