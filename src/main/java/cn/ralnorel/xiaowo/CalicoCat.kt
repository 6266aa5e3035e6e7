/*
 * Paints a calico cat's body, face and tail onto a DrawScope, taking all colors from a CalicoCoat.
 * The body works in a 100x100 unit space scaled to the caller's size and clipped to an oval. The
 * face and tail use coordinates around the origin, so callers must translate and scale the scope
 * first. Each function paints back to front: base color, then patches, then stripes or details, so
 * later shapes cover earlier ones.
 */
package cn.ralnorel.xiaowo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// The body is drawn in a 100x100 unit space, scaled to bodySize.
fun DrawScope.drawCalicoBody(coat: CalicoCoat, topLeft: Offset, bodySize: Size, curled: Boolean = false) = translate(
    topLeft.x, topLeft.y
) {
    // For example, a bodySize of 200x120 gives sx = 2 and sy = 1.2, so unit point (50, 50) lands
    // at (100, 60) from topLeft.
    val sx = bodySize.width / 100f
    val sy = bodySize.height / 100f
    withTransform({
        scale(sx, sy, Offset.Zero)
    }) {
        // Clipping to the oval inside the unit square lets patch paths run past 0..100 (to -8 or
        // 106) while only their inner part shows.
        clipPath(Path().apply { addOval(Rect(0f, 0f, 100f, 100f)) }, ClipOp.Intersect) {
            drawRect(coat.ginger, Offset.Zero, Size(100f, 100f))
            drawPath(Path().apply {
                moveTo(-8f, 5f)
                cubicTo(20f, -8f, 62f, 1f, 67f, 25f)
                cubicTo(64f, 44f, 37f, 40f, 38f, 65f)
                cubicTo(26f, 80f, 5f, 79f, -8f, 63f)
                close()
            }, coat.charcoal)
            drawPath(Path().apply {
                // When curled, the white patch becomes a blob in the lower right; otherwise it is
                // a band running down the middle.
                if (curled) {
                    moveTo(44f, 62f)
                    cubicTo(67f, 51f, 93f, 48f, 105f, 69f)
                    lineTo(106f, 106f)
                    lineTo(27f, 106f)
                    cubicTo(22f, 86f, 31f, 71f, 44f, 62f)
                } else {
                    moveTo(47f, 13f)
                    cubicTo(52f, 28f, 68f, 33f, 69f, 51f)
                    cubicTo(80f, 75f, 77f, 96f, 62f, 103f)
                    lineTo(33f, 104f)
                    cubicTo(20f, 85f, 24f, 65f, 34f, 51f)
                    cubicTo(39f, 35f, 44f, 27f, 47f, 13f)
                }
                close()
            }, coat.white)
            // The three stripes start at y = 29, 44 and 59, with x moved right by 2 each time (84,
            // 86, 88). Each one curves out to x = 104, where the oval clip trims it.
            repeat(3) { i ->
                val y = 29f + i * 15f
                drawPath(Path().apply {
                    moveTo(84f + i * 2f, y)
                    quadraticTo(94f, y + 6f, 104f, y + 3f)
                }, coat.stripe, style = Stroke(width = 5f, cap = StrokeCap.Round))
            }
        }
    }
}

/**
 * The mode "watch" moves the pupils right by 1 and "feed" adds an opening mouth; any other string
 * changes neither. earTwitch moves the left ear tip by the full amount and the right tip by half.
 */
fun DrawScope.drawCalicoFace(coat: CalicoCoat, eyesClosed: Boolean, mode: String, phase: Float, earTwitch: Float = 0f) {
    // The ears are drawn before the head clip, so their tips at y = -38 stick out above the head
    // oval's top at -27.
    drawPath(Path().apply { moveTo(-29f, -5f); lineTo(-29f - earTwitch, -38f); lineTo(-9f, -25f); close() }, coat.charcoal)
    drawPath(Path().apply { moveTo(9f, -25f); lineTo(28f + earTwitch * 0.5f, -38f); lineTo(30f, -5f); close() }, coat.ginger)
    drawPath(Path().apply {
        moveTo(-23f, -22f); lineTo(-24f - earTwitch * 0.5f, -31f); lineTo(-15f, -23f); close()
        moveTo(15f, -23f); lineTo(23f + earTwitch * 0.25f, -31f); lineTo(24f, -21f); close()
    }, coat.pink)
    // This clip matches the head oval drawn next, so the charcoal and white patches and the
    // stripes stay inside the head.
    clipPath(Path().apply { addOval(Rect(-33f, -27f, 33f, 28f)) }, ClipOp.Intersect) {
        drawOval(coat.ginger, Offset(-33f, -27f), Size(66f, 55f))
        drawPath(Path().apply {
            moveTo(-36f, -30f); lineTo(26f, -30f)
            cubicTo(21f, -16f, 11f, -13f, 1f, -14f)
            cubicTo(-9f, -12f, -5f, 1f, -13f, 5f)
            cubicTo(-20f, 10f, -29f, 5f, -36f, 4f)
            close()
        }, coat.charcoal)
        drawPath(Path().apply {
            moveTo(2f, -23f); cubicTo(4f, -17f, 2f, -8f, 5f, -2f); cubicTo(8f, 3f, 16f, 9f, 17f, 18f)
            cubicTo(13f, 33f, -16f, 34f, -19f, 19f)
            cubicTo(-20f, 10f, -10f, 3f, -6f, -3f); cubicTo(-3f, -9f, -1f, -18f, 2f, -23f)
            close()
        }, coat.white)
        drawLine(coat.stripe, Offset(23f, -16f), Offset(19f, -10f), 2.4f, StrokeCap.Round)
        drawLine(coat.stripe, Offset(29f, -10f), Offset(25f, -6f), 2.2f, StrokeCap.Round)
        drawLine(coat.stripe, Offset(29f, 7f), Offset(24f, 9f), 2f, StrokeCap.Round)
    }
    listOf(-13f, 13f).forEach { x ->
        val irisColor = if (x < 0f) coat.eye else coat.ink
        if (eyesClosed) {
            drawArc(irisColor, 10f, 160f, false, Offset(x - 4f, -5f), Size(8f, 5f), style = Stroke(1.7f, cap = StrokeCap.Round))
        } else {
            drawOval(coat.eye, Offset(x - 3.5f, -6.5f), Size(7f, 8f))
            drawOval(coat.ink, Offset(x - 1.5f + if (mode == "watch") 1f else 0f, -6f), Size(3f, 6.8f))
            drawCircle(coat.white, 0.8f, Offset(x - 0.7f, -4.7f))
        }
    }
    drawOval(coat.white, Offset(-12f, 5f), Size(24f, 13f))
    drawCircle(coat.pink, 2.5f, Offset(0f, 6f))
    drawLine(coat.ink, Offset(0f, 8f), Offset(0f, 12f), 1.1f)
    drawArc(coat.ink, 10f, 140f, false, Offset(-6f, 9f), Size(6f, 5f), style = Stroke(1f))
    drawArc(coat.ink, 30f, 140f, false, Offset(0f, 9f), Size(6f, 5f), style = Stroke(1f))
    if (mode == "feed") {
        // The mouth height runs from 2 to 5. abs(sin) peaks eight times as phase goes from 0 to 1;
        // for example, phase 1/16 gives sin(PI/2) = 1 and a height of 5.
        drawOval(coat.pink, Offset(-2f, 13f), Size(4f, 2f + abs(sin(phase * PI * 8).toFloat()) * 3f))
    }
    listOf(-1f, 1f).forEach { side ->
        val whiskerColor = if (side < 0f) coat.white.copy(alpha = 0.8f) else coat.stripe
        drawLine(whiskerColor, Offset(21f * side, 6f), Offset(34f * side, 3f), 1f)
        drawLine(whiskerColor, Offset(22f * side, 11f), Offset(35f * side, 12f), 1f)
    }
}

/**
 * The held case is checked before sleeping, so a tail that is both held and sleeping takes the
 * held shape. pulse only moves the free tail's upper controls sideways.
 */
fun DrawScope.drawCalicoTail(coat: CalicoCoat, held: Boolean, sleeping: Boolean, pulse: Float) {
    val start = Offset(-23f, -12f)
    val control = when {
        held -> listOf(Offset(-46f, -2f), Offset(-41f, 14f), Offset(-31f, 12f))
        sleeping -> listOf(Offset(49f, 7f), Offset(53f, -19f), Offset(35f, -20f))
        else -> listOf(Offset(-54f, -11f), Offset(-49f + pulse * 3f, -49f), Offset(-40f + pulse * 3f, -42f))
    }
    // Point at t on the tail's cubic Bézier curve
    fun point(t: Float): Offset {
        // The four Bernstein weights always sum to 1, so t = 0 returns start and t = 1 returns
        // control[2].
        val mt = 1f - t
        return start * (mt * mt * mt) +
            control[0] * (3f * mt * mt * t) +
            control[1] * (3f * mt * t * t) +
            control[2] * (t * t * t)
    }
    drawPath(Path().apply {
        moveTo(start.x, start.y)
        cubicTo(control[0].x, control[0].y, control[1].x, control[1].y, control[2].x, control[2].y)
    }, coat.tail, style = Stroke(width = 11f, cap = StrokeCap.Round))
    // Each band is a straight charcoal segment between the curve points at t ± 0.035. It is 10.8
    // wide, just under the tail's 11, and the last band ends at t = 0.975, still on the curve.
    listOf(0.22f, 0.47f, 0.72f, 0.94f).forEach { t ->
        drawLine(coat.charcoal, point(t - 0.035f), point(t + 0.035f), 10.8f, StrokeCap.Round)
    }
}
