/*
 * Paints a pet's room and its furniture onto a Compose DrawScope, using fixed coordinates inside a
 * canvas sized by PetMotion.WIDTH and PetMotion.HEIGHT. drawPetRoom fills the whole canvas with
 * the static background: wall, floor, window, shelf and rug. It switches palettes on the night
 * flag and adds rug fringe from stage 2 on. drawPetFacilities layers the equipped items on top,
 * and drawPetBowl adds the food bowl; both animate from an action name and a progress value. No
 * state is shared, but each call paints over earlier ones, so the room has to be drawn first or it
 * hides everything else.
 */
package cn.ralnorel.xiaowo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Draws from back to front. night only swaps colours and the window contents, while stage only
 * controls the rug fringe.
 */
fun DrawScope.drawPetRoom(night: Boolean, stage: Int) {
    val wall = if (night) Color(0xFFDAD9D5) else Color(0xFFF5F1E8)
    val floor = if (night) Color(0xFFB5A997) else Color(0xFFE1CEB5)
    val stripe = if (night) Color(0xFF9B958B) else Color(0xFFCBB9A2)
    drawRect(wall, size = Size(PetMotion.WIDTH, PetMotion.HEIGHT))
    drawRect(floor, topLeft = Offset(0f, 211f), size = Size(PetMotion.WIDTH, 109f))
    // This band spans y 205 to 211 and ends exactly where the floor begins, forming a skirting
    // line.
    drawRect(stripe, topLeft = Offset(0f, 205f), size = Size(PetMotion.WIDTH, 6f))

    // The rows alternate their seam positions so the plank joins stagger. Rows 0 and 2 (y 234,
    // 293) use x 73 and 242, and row 1 (y 262) uses 145 and 326. Each seam slants 6 px right over
    // 27 px down.
    listOf(234f, 262f, 293f).forEachIndexed { index, y ->
        drawLine(stripe.copy(alpha = 0.55f), Offset(0f, y), Offset(PetMotion.WIDTH, y), strokeWidth = 1f)
        val xs = if (index % 2 == 0) listOf(73f, 242f) else listOf(145f, 326f)
        xs.forEach { x -> drawLine(stripe.copy(alpha = 0.45f), Offset(x, y), Offset(x + 6f, y + 27f), strokeWidth = 1f) }
    }

    val frameInner = if (night) Color(0xFF667584) else Color(0xFFDCE8E2)
    drawRoundRect(stripe, Offset(39f, 25f), Size(112f, 151f), CornerRadius(43f, 43f))
    // The pane is inset 6 px on every side of the frame, and its corner radius drops by the same 6
    // (43 to 37) so the border stays even.
    drawRoundRect(frameInner, Offset(45f, 31f), Size(100f, 136f), CornerRadius(37f, 37f))
    if (night) {
        // This makes a crescent moon: the pale disc is mostly covered by a pane-coloured disc
        // moved 6 right and 5 up, leaving a sliver.
        drawCircle(Color(0xFFFFE9BA), 13f, Offset(115f, 61f))
        drawCircle(frameInner, 12f, Offset(121f, 56f))
        listOf(67f to 53f, 85f to 77f, 128f to 104f, 65f to 118f).forEach { (x, y) ->
            drawCircle(Color(0xFFF7EED5), 1.25f, Offset(x, y))
        }
    } else {
        // By day the window shows a sun and a cloud built from two overlapping white ovals.
        drawCircle(Color(0xFFF0D597), 14f, Offset(116f, 60f))
        drawOval(Color(0xFFF7FAF4), Offset(53f, 69f), Size(35f, 9f))
        drawOval(Color(0xFFF7FAF4), Offset(63f, 64f), Size(17f, 13f))
    }
    // The hills span the pane's inner width, x 46 to 144. Their base sits at y 166, just above the
    // pane's bottom edge at 167.
    val landscape = Path().apply {
        moveTo(46f, 144f)
        quadraticTo(75f, 110f, 101f, 144f)
        quadraticTo(123f, 123f, 144f, 140f)
        lineTo(144f, 166f)
        lineTo(46f, 166f)
        close()
    }
    drawPath(landscape, if (night) Color(0xFF748981) else Color(0xFFB5C9B5))
    // The glazing bars are drawn after the landscape so they cross over it at (95, 105).
    drawLine(stripe, Offset(95f, 31f), Offset(95f, 170f), strokeWidth = 4f)
    drawLine(stripe, Offset(44f, 105f), Offset(146f, 105f), strokeWidth = 4f)

    drawRoundRect(stripe, Offset(32f, 172f), Size(127f, 8f), CornerRadius(3f, 3f))
    // Light falling from the window onto the floor
    val lightPatch = Path().apply {
        // The top edge matches the window's width at the sill, and the shape widens and shifts
        // right toward the floor (x 82 to 217 at y 276). Alpha is lower at night so the moonlight
        // stays faint.
        moveTo(45f, 181f)
        lineTo(145f, 181f)
        lineTo(217f, 276f)
        lineTo(82f, 276f)
        close()
    }
    drawPath(lightPatch, Color(if (night) 0xFFE4E9F0 else 0xFFFFFAE6).copy(alpha = if (night) 0.11f else 0.27f))
    // Shelf board spans y 104 to 111, supported by brackets at x 222 and 311.
    drawRoundRect(stripe, Offset(209f, 104f), Size(116f, 7f), CornerRadius(2f, 2f))
    drawLine(stripe, Offset(222f, 111f), Offset(222f, 123f), strokeWidth = 3f)
    drawLine(stripe, Offset(311f, 111f), Offset(311f, 123f), strokeWidth = 3f)
    // Each book moves 8 right and 3 down and gets 3 shorter, so every bottom lands on 104, the
    // shelf top. For index 2 that is 82 + 22.
    listOf(Color(0xFF9DA78C), Color(0xFFC49B82), Color(0xFFB6BABB)).forEachIndexed { index, color ->
        drawRoundRect(color, Offset(214f + index * 8f, 76f + index * 3f), Size(6f, 28f - index * 3f), CornerRadius(1f, 1f))
    }

    val pictureFrame = Color(0xFFE9D6B7)
    // The frame's bottom at 103 rests just above the shelf.
    drawRoundRect(pictureFrame, Offset(244f, 70f), Size(26f, 33f), CornerRadius(2f, 2f))
    drawRect(Color(0xFFFAF5E9), Offset(248f, 74f), Size(18f, 25f))
    drawCircle(Color(0xFFDBB27E), 4f, Offset(257f, 82f))
    drawLine(Color(0xFFA4AF98), Offset(249f, 95f), Offset(264f, 90f), strokeWidth = 5f, cap = StrokeCap.Round)

    val potColor = Color(0xFFB98168)
    // The pot also ends at 104. Each leaf rotates about a pivot near its own centre, so it tilts
    // in place rather than swinging away.
    drawRoundRect(potColor, Offset(289f, 88f), Size(21f, 16f), CornerRadius(4f, 4f))
    drawLine(Color(0xFF77886F), Offset(299f, 88f), Offset(299f, 61f), strokeWidth = 2f)
    rotate(-25f, Offset(294f, 75f)) {
        drawOval(Color(0xFF8B9C7E), Offset(283f, 69f), Size(17f, 9f))
    }
    rotate(30f, Offset(305f, 67f)) {
        drawOval(Color(0xFF9DAA8A), Offset(297f, 61f), Size(17f, 9f))
    }

    // The rug sits under the area where the soft bed is drawn.
    drawOval(Color(0xFFA7AF94).copy(alpha = 0.6f), Offset(121f, 268f), Size(125f, 32f))
    drawOval(Color(0xFFDCE0C8), Offset(130f, 273f), Size(107f, 22f), style = Stroke(width = 1.3f))
    if (stage >= 2) {
        // Fringe strokes are 23 px apart and appear only at stage 2 or higher.
        listOf(139f, 162f, 185f, 208f).forEach { x ->
            drawLine(Color(0xFFEAEBDA), Offset(x, 287f), Offset(x + 6f, 290f), strokeWidth = 1.7f, cap = StrokeCap.Round)
        }
    }
}

fun DrawScope.drawPetFacilities(
    equipped: Map<String, String>,
    action: String,
    progress: Float,
    includeStarterBall: Boolean = true
) {
    // progress is clamped to 0..1, so phase runs from 0 to π. sin(4·phase) completes two full
    // waves over one action. For example, progress 0.125 gives phase π/8 and animation sin(π/2) =
    // 1.
    val phase = progress.coerceIn(0f, 1f) * PI
    val animation = sin(phase * 4.0).toFloat()
    // Items are drawn in the order PetMotion.equipped returns them, and later ones cover earlier
    // ones. An id with no branch draws nothing.
    PetMotion.equipped(equipped).forEach { facility ->
        when (facility.id) {
            "yarn_ball" -> {
                // Only "ball" and "play" move the yarn. The sideways swing is one full sine wave
                // reaching +18 px at progress 0.25 and −18 at 0.75. abs(animation) yields four
                // hops of up to 8 px.
                val offsetX = if (action in listOf("ball", "play")) sin(phase * 2.0).toFloat() * 18f else 0f
                val ballX = 264f + offsetX
                val bounceY = if (action in listOf("ball", "play")) abs(animation) * 8f else 0f
                val ballY = 287f - bounceY
                // The shadow stays on the floor line at y 295 while the ball rises.
                drawOval(Color(0xFF97846D).copy(alpha = 0.18f), Offset(ballX - 18f, 295f), Size(38f, 7f))
                drawCircle(Color(0xFFC78570), 14f, Offset(ballX, ballY))
                // Arcs shift by half the inset (−4, −1, +2 px) to suggest wound strands.
                listOf(-8f, -2f, 4f).forEach { inset ->
                    drawArc(
                        Color(0xFFE7BA9F),
                        startAngle = 100f,
                        sweepAngle = 190f,
                        useCenter = false,
                        topLeft = Offset(ballX - 12f + inset / 2f, ballY - 12f),
                        size = Size(17f, 24f),
                        style = Stroke(width = 1.3f)
                    )
                }
                drawLine(Color(0xFFAC695E), Offset(ballX - 10f, ballY + 3f), Offset(ballX + 9f, ballY - 7f), strokeWidth = 1.4f)
                // A loose strand trails to the right and follows the ball as it moves.
                val trail = Path().apply {
                    moveTo(ballX + 12f, ballY + 5f)
                    cubicTo(ballX + 34f, ballY + 15f, ballX + 22f, ballY + 20f, ballX + 39f, ballY + 17f)
                }
                drawPath(trail, Color(0xFFC78570), style = Stroke(width = 1.5f, cap = StrokeCap.Round))
            }

            "window_cushion" -> {
                // The cushion rests on the window sill drawn at y 172.
                drawRoundRect(Color(0xFF97A58C), Offset(41f, 164f), Size(107f, 14f), CornerRadius(8f, 8f))
                drawRoundRect(Color(0xFFB6C1A2), Offset(44f, 160f), Size(101f, 13f), CornerRadius(7f, 7f))
                drawLine(Color(0xFFDCE2C7), Offset(53f, 168f), Offset(134f, 168f), strokeWidth = 1f)
                drawCircle(Color(0xFF89977C), 1.5f, Offset(95f, 166f))
            }

            "cat_tree" -> {
                drawOval(Color(0xFF947760).copy(alpha = 0.15f), Offset(270f, 283f), Size(76f, 14f))
                drawRoundRect(Color(0xFFB2B59A), Offset(271f, 276f), Size(73f, 13f), CornerRadius(5f, 5f))
                drawRoundRect(Color(0xFFC5AE88), Offset(307f, 160f), Size(15f, 119f), CornerRadius(4f, 4f))
                // Sisal wrap lines are drawn every 7 px, starting at 168 and not passing 272.
                for (y in 168..272 step 7) {
                    drawLine(Color(0xFFAC926E), Offset(308f, y.toFloat()), Offset(321f, y + 2f), strokeWidth = 1f)
                }
                drawRoundRect(Color(0xFFC7CBB1), Offset(274f, 221f), Size(55f, 12f), CornerRadius(5f, 5f))
                drawRoundRect(Color(0xFFC7CBB1), Offset(279f, 159f), Size(61f, 13f), CornerRadius(6f, 6f))
                drawOval(Color(0xFFDDE0C7), Offset(279f, 154f), Size(61f, 12f))
                // The cord and pompom hang from the upper platform.
                drawLine(Color(0xFFAB987D), Offset(287f, 172f), Offset(287f, 192f), strokeWidth = 1.2f)
                drawCircle(Color(0xFFC49476), 5f, Offset(287f, 197f))
            }

            "scratching_post" -> {
                drawOval(Color(0xFF947760).copy(alpha = 0.15f), Offset(286f, 282f), Size(57f, 15f))
                drawRoundRect(Color(0xFFB69C7B), Offset(288f, 277f), Size(52f, 13f), CornerRadius(5f, 5f))
                drawRoundRect(Color(0xFFCDB48D), Offset(304f, 212f), Size(20f, 68f), CornerRadius(6f, 6f))
                // Rope lines are drawn every 5 px from 218 to 273, giving 12 strokes.
                for (y in 218..273 step 5) {
                    drawLine(Color(0xFFAA8F69), Offset(305f, y.toFloat()), Offset(323f, y + 2f), strokeWidth = 1.2f)
                }
                drawOval(Color(0xFFE5CFAC), Offset(303f, 208f), Size(22f, 9f))
            }

            "soft_bed" -> {
                drawOval(Color(0xFF947760).copy(alpha = 0.15f), Offset(128f, 290f), Size(112f, 16f))
                // The bed's footprint overlaps the rug drawn by drawPetRoom.
                drawRoundRect(Color(0xFFCB272B), Offset(129f, 265f), Size(111f, 31f), CornerRadius(16f, 16f))
                drawOval(Color(0xFFE5C6B3), Offset(135f, 262f), Size(99f, 33f))
                drawOval(Color(0xFFF0DDCA), Offset(146f, 269f), Size(79f, 23f))
                drawRoundRect(Color(0xFFD7B9A1), Offset(153f, 262f), Size(37f, 14f), CornerRadius(6f, 6f))
                drawArc(Color(0xFFEBD4C1), 10f, 160f, false, Offset(132f, 264f), Size(105f, 31f), style = Stroke(width = 3f))
            }

            "feather_wand" -> {
                // Only "chase" and "play" move the feather, by ±8 px. The same value is added to
                // the rotation in degrees, so the tilt swings between −26° and −10°.
                val feather = if (action in listOf("chase", "play")) animation * 8f else 0f
                drawLine(Color(0xFFB28D6D), Offset(235f, 287f), Offset(271f, 232f), strokeWidth = 4f, cap = StrokeCap.Round)
                val stick = Path().apply {
                    moveTo(271f, 232f)
                    // The string's end and the feather share the +feather offset, so the feather
                    // stays attached to the string.
                    quadraticTo(286f, 233f, 280f + feather, 251f)
                }
                drawPath(stick, Color(0xFF8C7B68), style = Stroke(width = 1.5f))
                rotate(-18f + feather, Offset(280f + feather, 258f)) {
                    drawOval(Color(0xFFA8B69B), Offset(274f + feather, 249f), Size(11f, 24f))
                    drawLine(Color(0xFF6F876A), Offset(280f + feather, 250f), Offset(279f + feather, 272f), strokeWidth = 1f)
                }
            }
        }
    }

    // The starter ball only shows while no toy is equipped
    if (includeStarterBall && PetMotion.equipped(equipped).none { it.slot == "toy" }) {
        // Under "play" the ball rolls left by sin(phase)·50, reaching x 229 at progress 0.5 and
        // returning by the end. It bounces up to 13 px four times. Passing includeStarterBall =
        // false hides it even when no toy is equipped.
        val ballX = if (action == "play") 279f - sin(phase).toFloat() * 50f else 279f
        val ballY = if (action == "play") 299f - abs(animation) * 13f else 299f
        drawCircle(Color(0xFF879B88), 8f, Offset(ballX, ballY))
        drawCircle(Color(0xFFB8C9AE), 2f, Offset(ballX - 2f, ballY - 3f))
    }
}

/**
 * The bowl is always drawn. Kibble shows only during "feed" while progress is below 0.82, so the
 * bowl empties before the action ends.
 */
fun DrawScope.drawPetBowl(action: String, progress: Float) {
    drawOval(Color(0xFF96816A).copy(alpha = 0.2f), Offset(39f, 288f), Size(56f, 12f))
    val bowl = Path().apply {
        moveTo(42f, 275f)
        lineTo(92f, 275f)
        lineTo(86f, 294f)
        lineTo(48f, 294f)
        close()
    }
    drawPath(bowl, Color(0xFFBA806B))
    drawOval(Color(0xFFDFB098), Offset(42f, 268f), Size(50f, 15f))
    // This dark oval is the bowl's opening, and the kibble dots sit on it.
    drawOval(Color(0xFF806151), Offset(48f, 271f), Size(38f, 8f))
    drawLine(Color(0xFFDDAA8C), Offset(51f, 288f), Offset(83f, 288f), strokeWidth = 1.5f)
    if (action == "feed" && progress < 0.82f) {
        listOf(56f to 275f, 65f to 274f, 75f to 276f, 80f to 274f).forEach { (x, y) ->
            drawCircle(Color(0xFFD0AE73), 2.6f, Offset(x, y))
        }
    }
}
