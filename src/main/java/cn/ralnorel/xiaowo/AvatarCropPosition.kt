/*
 * Holds a crop framing as a zoom plus a center given as fractions (0..1) of the image width and
 * height, and turns it into a draw rectangle for a square of a given side. destination and dragged
 * both pass through bounded, so out-of-range stored values are corrected when used.
 */
package cn.ralnorel.xiaowo

import android.graphics.RectF
import kotlin.math.max
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

data class AvatarCropPosition(
    val zoom: Float = 1f,
    val centerX: Float = .5f,
    val centerY: Float = .5f
) {
    // Clamps zoom to 1..3 and keeps the center so the image still covers the crop square.
    fun bounded(width: Int, height: Int): AvatarCropPosition {
        val clampedZoom = zoom.coerceIn(1f, 3f)
        // Scale is in units of the crop side. For 200×100 at zoom 1: scale is 0.01, giving
        // horizontalLimit 0.25 and verticalLimit 0.5. centerX is then kept in 0.25..0.75, and
        // centerY is pinned to 0.5.
        val scale = max(1f / width, 1f / height) * clampedZoom
        val horizontalLimit = (.5f / (width * scale)).coerceAtMost(.5f)
        val verticalLimit = (.5f / (height * scale)).coerceAtMost(.5f)
        return copy(
            zoom = clampedZoom,
            centerX = centerX.coerceIn(horizontalLimit, 1f - horizontalLimit),
            centerY = centerY.coerceIn(verticalLimit, 1f - verticalLimit)
        )
    }

    fun destination(width: Int, height: Int, side: Float): RectF {
        val clamped = bounded(width, height)
        // The larger factor makes the shorter image side fill the square.
        val scale = max(side / width, side / height) * clamped.zoom
        val left = side * .5f - clamped.centerX * width * scale
        val top = side * .5f - clamped.centerY * height * scale
        return RectF(left, top, left + width * scale, top + height * scale)
    }

    fun dragged(
        width: Int,
        height: Int,
        side: Float,
        dx: Float,
        dy: Float
    ): AvatarCropPosition {
        // Before layout the side can be 0, which would make the division below infinite.
        if (side <= 0f) return this
        // Dividing by the scaled size turns a pixel drag into a center-fraction shift. Subtracting
        // makes the image follow the finger.
        val scale = max(side / width, side / height) * zoom
        return copy(
            centerX = centerX - dx / (width * scale),
            centerY = centerY - dy / (height * scale)
        ).bounded(width, height)
    }
}
