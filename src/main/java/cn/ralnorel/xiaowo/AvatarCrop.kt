/*
 * Shows a bitmap in a circle-clipped square that the user drags to reposition, and renders the
 * same framing into a 512×512 JPEG. Both paths take their draw rectangle from
 * AvatarCropPosition.destination, so the preview matches the saved image. Drag deltas go through
 * dragged, which re-bounds the position, and the caller must pass the returned position back in
 * for the preview to move.
 */
package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.io.ByteArrayOutputStream

@Composable
fun AvatarCropPreview(
    bitmap: Bitmap,
    position: AvatarCropPosition,
    enabled: Boolean,
    onChange: (AvatarCropPosition) -> Unit
) {
    // rememberUpdatedState lets the long-lived gesture coroutine read the latest position and
    // callback; pointerInput restarts only when bitmap or enabled change.
    val currentPosition = rememberUpdatedState(position)
    val currentOnChange = rememberUpdatedState(onChange)

    androidx.compose.foundation.Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(CircleShape)
            .semantics { contentDescription = "头像圆形预览，可拖动调整位置" }
            .pointerInput(bitmap, enabled) {
                // When disabled, the block installs no detector, so drags are ignored.
                if (enabled) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // Each delta is applied to the latest position the caller supplied, not to
                        // a local copy.
                        currentOnChange.value(
                            currentPosition.value
                                .dragged(bitmap.width, bitmap.height, size.width.toFloat(), dragAmount.x, dragAmount.y)
                        )
                    }
                }
            }
    ) {
        // aspectRatio(1f) makes the canvas square, so size.width serves as the side. The rectangle
        // can extend past it, and the circle clip hides the overflow.
        val destination = position.destination(bitmap.width, bitmap.height, size.width)
        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.drawBitmap(
                bitmap,
                null,
                destination,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
        }
    }
}

fun avatarJpeg(bitmap: Bitmap, position: AvatarCropPosition): ByteArray {
    val avatar = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    try {
        Canvas(avatar).apply {
            // Gives transparent source pixels a white backdrop, since JPEG stores no alpha.
            drawColor(Color.WHITE)
            drawBitmap(
                bitmap,
                null,
                position.destination(bitmap.width, bitmap.height, avatar.width.toFloat()),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
        }
        return ByteArrayOutputStream().use { output ->
            check(avatar.compress(Bitmap.CompressFormat.JPEG, 90, output)) { "头像保存失败，请重试。" }
            output.toByteArray()
        }
    } finally {
        // Runs whether compression succeeds or throws. The returned bytes were already copied out
        // of the stream.
        avatar.recycle()
    }
}
