/*
 * Defines the app's shared look and its small building blocks. A warm light color scheme, a type
 * scale and corner shapes feed the Material theme, and composables for pages, cards, fields,
 * buttons, switch rows and confirmation dialogs apply them consistently. Date helpers take today's
 * date in the Asia/Shanghai zone, check ISO dates and describe dates, falling back to a plain
 * result instead of throwing. Two Canvas composables draw vector art directly: line icons picked
 * by a string kind on a 24-unit grid, and a cat portrait that gains details as its stage number
 * grows and scales up slightly while happy.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * Row content for confirm and cancel buttons, passed as a button's content lambda.
 */
val confirmLabel: @Composable RowScope.() -> Unit = { Text("确认") }
val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Light palette for the app theme: surface and background share one color, and surfaceTint equals
 * primary. LineSymbol reads surface directly to fill its slider knobs, so changing surface changes
 * those knobs too.
 */
val WarmColors = lightColorScheme(
    primary = Color(0xFF9A5142), onPrimary = Color(0xFFFFFAF6),
    primaryContainer = Color(0xFFF3E0D7), onPrimaryContainer = Color(0xFF69382E),
    inversePrimary = Color(0xFFEAB7A4),
    secondary = Color(0xFF586958), onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EDE4), onSecondaryContainer = Color(0xFF344632),
    tertiary = Color(0xFF7A6749), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF0E6D4), onTertiaryContainer = Color(0xFF594A32),
    background = Color(0xFFFAF7F1), onBackground = Color(0xFF342E29),
    surface = Color(0xFFFAF7F1), onSurface = Color(0xFF342E29),
    surfaceVariant = Color(0xFFF0EAE1), onSurfaceVariant = Color(0xFF776C62),
    surfaceTint = Color(0xFF9A5142),
    inverseSurface = Color(0xFF3C3530), inverseOnSurface = Color(0xFFFFF9F1),
    error = Color(0xFFAA3E35), onError = Color.White,
    errorContainer = Color(0xFFF9E0DA), onErrorContainer = Color(0xFF72342B),
    outline = Color(0xFF8B8075), outlineVariant = Color(0xFFE0D8CE), scrim = Color.Black,
    surfaceBright = Color(0xFFFFFCF7), surfaceContainer = Color(0xFFF0EAE1),
    surfaceContainerHigh = Color(0xFFECE4DA), surfaceContainerHighest = Color(0xFFE6DED3),
    surfaceContainerLow = Color(0xFFF6F1E9), surfaceContainerLowest = Color(0xFFFFFEFB),
    surfaceDim = Color(0xFFE7E0D6)
)

/**
 * Every style comes from type with a size and line height in sp. Body styles keep the default
 * Normal weight, the labels and titleSmall use Medium, the headlines and the two larger titles use
 * SemiBold, and the displays use Medium.
 */
val WarmTypography = Typography(
    displayLarge = type(48, 56, FontWeight.Medium),
    displayMedium = type(40, 48, FontWeight.Medium),
    displaySmall = type(36, 44, FontWeight.Medium),
    headlineLarge = type(30, 40, FontWeight.SemiBold),
    headlineMedium = type(26, 36, FontWeight.SemiBold),
    headlineSmall = type(23, 32, FontWeight.SemiBold),
    titleLarge = type(21, 30, FontWeight.SemiBold),
    titleMedium = type(17, 26, FontWeight.SemiBold),
    titleSmall = type(15, 23, FontWeight.Medium),
    bodyLarge = type(16, 25),
    bodyMedium = type(14, 22),
    bodySmall = type(12, 19),
    labelLarge = type(14, 21, FontWeight.Medium),
    labelMedium = type(12, 18, FontWeight.Medium),
    labelSmall = type(11, 16, FontWeight.Medium)
)

/**
 * Corner radii grow from 6dp to 24dp. Fields and primary buttons use medium, Section cards use
 * large, and the settings dialog surface uses extraLarge.
 */
val WarmShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * Builds a sans-serif style with zero letter spacing; for example, type(16, 25) gives 16sp text on
 * 25sp lines.
 */
private fun type(size: Int, line: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = FontFamily.SansSerif, fontSize = size.sp, lineHeight = line.sp,
    fontWeight = weight, letterSpacing = 0.sp
)

/**
 * Fields use one container color whether focused, unfocused or disabled, and a faded error
 * container in the error state. All indicators are transparent, so no underline shows in any
 * state.
 */
@Composable
fun WarmFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    errorContainerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = .4f),
    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent, errorIndicatorColor = Color.Transparent
)

@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    // Full-screen scrolling column. The trailing 16dp spacer, added after the caller's content,
    // plus the 16dp item spacing leaves extra room below the last item.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
        content = {
            content()
            Spacer(Modifier.height(16.dp))
        }
    )
}

@Composable
fun Section(title: String, caption: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // A full-width card on the lowest surface container color, so it is set apart from the page
    // background.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A null or blank caption draws nothing, so callers may pass an empty caption.
            if (!caption.isNullOrBlank()) {
                Text(caption, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            content()
        }
    }
}

@Composable
fun Field(
    value: String, change: (String) -> Unit, label: String,
    modifier: Modifier = Modifier, single: Boolean = true, enabled: Boolean = true
) {
    // fillMaxWidth is appended to the caller's modifier, so every field spans the width. With
    // single set to false, the field also starts three lines tall instead of one.
    TextField(
        value = value, onValueChange = change, modifier = modifier.fillMaxWidth(),
        enabled = enabled, label = { Text(label) }, singleLine = single,
        minLines = if (single) 1 else 3, shape = MaterialTheme.shapes.medium,
        colors = WarmFieldColors()
    )
}

@Composable
fun MessageText(value: String) {
    // Secondary text in onSurfaceVariant, used for hints and status lines such as those in the
    // settings dialog.
    Text(
        value, color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
fun PrimaryAction(label: String, enabled: Boolean = true, click: () -> Unit) {
    // Full-width button at least 52dp tall; the caller decides enabled, and click does not fire
    // while the button is disabled.
    Button(
        onClick = click, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled, shape = MaterialTheme.shapes.medium
    ) { Text(label) }
}

@Composable
fun ChoiceRow(label: String, selected: Boolean, change: (Boolean) -> Unit) {
    // The row aligns to the top, so the 12dp top padding moves the label's first line down beside
    // the switch. Because of its weight, the label takes all the width left of the switch and
    // wraps downward rather than pushing the switch out.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            Modifier.weight(1f).padding(top = 12.dp)
        )
        Switch(checked = selected, onCheckedChange = change)
    }
}

@Composable
fun ConfirmDialog(title: String, text: String, confirm: () -> Unit, close: () -> Unit) {
    // Tapping outside the dialog or pressing cancel calls close. Pressing confirm does not close
    // the dialog by itself, so the confirm callback must also hide it, as the local logout
    // confirmation in the settings dialog does.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = confirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
        title = { Text(title) }, text = { Text(text) }
    )
}

/**
 * Today is taken in the Asia/Shanghai zone rather than the device zone, so every date calculation
 * uses that zone's calendar day.
 */
fun today(): LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))

/**
 * If any exception is thrown while describing the date, the raw date text is shown instead.
 */
fun dayDescription(item: JSONObject): String = runCatching {
    DateRules.describe(item.text("date"), item.optBoolean("annual"), today())
}.getOrElse { item.text("date") }

/**
 * Accepts only strings that LocalDate.parse takes, which is the ISO year-month-day form with
 * two-digit month and day. A leap day in a non-leap year, or any other text, returns false.
 */
fun validDate(value: String): Boolean = runCatching { LocalDate.parse(value); true }.getOrDefault(false)

@Composable
fun LineSymbol(kind: String, description: String? = null, modifier: Modifier = Modifier) {
    // The current content color is read once, so an icon matches the surrounding text or button
    // color.
    val color = LocalContentColor.current
    // The icon is always 24dp. A content description is set only when one is given; otherwise the
    // icon gets no description.
    Canvas(modifier.size(24.dp).semantics { description?.let { contentDescription = it } }) {
        // The canvas is 24dp wide, so unit is one dp in pixels, and strokes are 1.7 units wide.
        // Example: at density 3 the canvas is 72px, unit is 3 and the stroke is 5.1px.
        val unit = size.width / 24f; val stroke = 1.7f * unit

        // Coordinates are given on a 24 x 24 grid and scaled to the canvas.
        fun line(startX: Float, startY: Float, endX: Float, endY: Float) = drawLine(
            color, Offset(startX * unit, startY * unit), Offset(endX * unit, endY * unit), stroke, StrokeCap.Round
        )

        // Joins the points into one open polyline: the first point starts the path and each later
        // point adds a segment. The path is stroked, never closed or filled.
        fun outline(vararg points: Pair<Float, Float>) {
            val path = Path()
            points.forEachIndexed { index, point -> if (index == 0) path.moveTo(point.first * unit, point.second * unit)
                else path.lineTo(point.first * unit, point.second * unit) }
            drawPath(path, color, style = Stroke(stroke, cap = StrokeCap.Round))
        }

        // An unknown kind draws nothing, which leaves an empty 24dp space.
        when (kind) {
            "back" -> {
                line(5f, 12f, 21f, 12f); outline(11f to 5f, 4f to 12f, 11f to 19f)
            }
            "home" -> {
                outline(3f to 10f, 12f to 3f, 21f to 10f); outline(5f to 9f, 5f to 21f, 19f to 21f, 19f to 9f)
                outline(10f to 21f, 10f to 15f, 14f to 15f, 14f to 21f)
            }
            "play" -> {
                // A rounded frame with a small cross on the left and two dots on the right, all
                // placed in grid units.
                drawRoundRect(color, Offset(3f * unit, 6f * unit), Size(18f * unit, 13f * unit), CornerRadius(5f * unit), style = Stroke(stroke))
                line(6f, 12f, 11f, 12f); line(8.5f, 9.5f, 8.5f, 14.5f)
                drawCircle(color, unit, Offset(16f * unit, 11f * unit))
                drawCircle(color, unit, Offset(18f * unit, 14f * unit))
            }
            "plus" -> {
                line(12f, 5f, 12f, 19f); line(5f, 12f, 19f, 12f)
            }
            "camera" -> {
                drawRoundRect(color, Offset(3f * unit, 7f * unit), Size(18f * unit, 13f * unit), CornerRadius(3f * unit), style = Stroke(stroke))
                outline(8f to 7f, 9.5f to 4f, 14.5f to 4f, 16f to 7f)
                drawCircle(color, 3.2f * unit, Offset(12f * unit, 13.5f * unit), style = Stroke(stroke))
            }
            "restore" -> {
                // The refresh arrow turned the other way: back out of the recycle bin.
                drawArc(color, 210f, 285f, false, Offset(4f * unit, 4f * unit), Size(16f * unit, 16f * unit), style = Stroke(stroke, cap = StrokeCap.Round))
                outline(8f to 3f, 4f to 8f, 10f to 8f)
            }
            "check" -> {
                drawRoundRect(color, Offset(4f * unit, 3f * unit), Size(16f * unit, 18f * unit), CornerRadius(3f * unit), style = Stroke(stroke))
                outline(8f to 12f, 11f to 15f, 16f to 9f)
            }
            "photo" -> {
                drawRoundRect(color, Offset(3f * unit, 4f * unit), Size(18f * unit, 16f * unit), CornerRadius(3f * unit), style = Stroke(stroke))
                drawCircle(color, 1.4f * unit, Offset(8f * unit, 9f * unit))
                outline(4f to 17f, 10f to 12f, 14f to 16f, 17f to 13f, 21f to 17f)
            }
            "refresh" -> {
                // A 285-degree arc starting at 45 degrees, with an arrowhead at its end. Restore
                // above uses the same sweep but starts at 210 degrees.
                drawArc(color, 45f, 285f, false, Offset(4f * unit, 4f * unit), Size(16f * unit, 16f * unit), style = Stroke(stroke, cap = StrokeCap.Round))
                outline(16f to 3f, 20f to 8f, 14f to 8f)
            }
            "eye", "eyeOff" -> {
                // Two cubic curves, from the left corner to the right and back again, form the eye
                // outline; eyeOff adds a diagonal slash across it.
                val path = Path().apply {
                    moveTo(2f * unit, 12f * unit); cubicTo(7f * unit, 4f * unit, 17f * unit, 4f * unit, 22f * unit, 12f * unit)
                    cubicTo(17f * unit, 20f * unit, 7f * unit, 20f * unit, 2f * unit, 12f * unit)
                }
                drawPath(path, color, style = Stroke(stroke))
                drawCircle(color, 3f * unit, Offset(12f * unit, 12f * unit), style = Stroke(stroke))
                if (kind == "eyeOff") line(4f, 3f, 21f, 21f)
            }
            "settings" -> {
                listOf(6f, 12f, 18f).forEach { line(3f, it, 21f, it) }
                // Each knob is first filled with the palette's surface color, which hides the
                // track line beneath it, and is then outlined in the content color.
                listOf(8f to 6f, 16f to 12f, 9f to 18f).forEach { (x, y) ->
                    drawCircle(WarmColors.surface, 2.3f * unit, Offset(x * unit, y * unit))
                    drawCircle(color, 2.3f * unit, Offset(x * unit, y * unit), style = Stroke(stroke))
                }
            }
        }
    }
}

@Composable
fun PetPortrait(stage: Int, modifier: Modifier = Modifier, happy: Boolean = false) {
    // Scale animates to 1.07 while happy and back to 1 otherwise. graphicsLayer scales around the
    // centre without changing layout, so the portrait can draw past its bounds.
    val scale by animateFloatAsState(if (happy) 1.07f else 1f, label = "petAffection")
    Canvas(
        modifier.height(150.dp).fillMaxWidth().graphicsLayer(scaleX = scale, scaleY = scale)
            .semantics { contentDescription = "原创小猫，第 $stage 阶段" }
    ) {
        // All sizes derive from the canvas height. The head centre sits at 58% of the height, and
        // base, the head's half-width, is 26%, 29% or 31% of the height for stage 1, stage 2 or
        // any other stage. At 150dp high and stage 2, base is 43.5dp and the head centre is at
        // 87dp.
        val width = size.width; val height = size.height; val centre = width / 2; val baseY = height * .58f
        val base = (height * if (stage == 1) .26f else if (stage == 2) .29f else .31f)
        val ground = Color(0xFFE8DED0); val shadow = base * .65f
        // The ground shadow is 2.6 bases wide and 0.65 base tall, and its top edge is its own
        // height below the head centre.
        drawOval(ground, Offset(centre - base * 1.3f, baseY + shadow), Size(base * 2.6f, shadow))
        // Stage 3 and above switches the ears and head to a deeper color.
        val ear = if (stage >= 3) Color(0xFFE5B875) else Color(0xFFF2D3A5)
        val ears = Path().apply {
            // The sign of x mirrors the triangle: -1 draws the left ear and 1 the right, with
            // corners at 1, 0.88 and 0.22 base out from the centre.
            fun triangle(x: Float) {
                moveTo(centre + x * base, baseY - base * .3f); lineTo(centre + x * base * .88f, baseY - base * 1.25f)
                lineTo(centre + x * base * .22f, baseY - base * .8f); close()
            }
            triangle(-1f); triangle(1f)
        }
        // The ears are drawn before the head oval, so the head covers their lower parts.
        drawPath(ears, ear); drawOval(ear, Offset(centre - base, baseY - base * .85f), Size(base * 2f, base * 1.7f))
        // For each side, an eye sits 0.38 base from the centre, and a cheek spot sits 1.5 times as
        // far out (0.57 base) and a little lower.
        listOf(-.38f, .38f).forEach {
            drawCircle(Color(0xFF4F3F32), base * .075f, Offset(centre + base * it, baseY - base * .08f))
            drawCircle(Color(0xFFF0AC9B), base * .13f, Offset(centre + base * it * 1.5f, baseY + base * .18f))
        }
        drawCircle(Color(0xFFB85C4B), base * .065f, Offset(centre, baseY + base * .14f))
        drawLine(Color(0xFF4F3F32), Offset(centre, baseY + base * .2f), Offset(centre, baseY + base * .31f), base * .035f)
        // Stage 2 and above adds a green band below the head; stage 3 and above adds a yellow dot
        // at the band's lower edge.
        if (stage >= 2) drawRoundRect(
            Color(0xFF8EA180), Offset(centre - base * .64f, baseY + base * .61f),
            Size(base * 1.28f, base * .19f), CornerRadius(base * .07f)
        )
        if (stage >= 3) drawCircle(Color(0xFFF1C766), base * .12f, Offset(centre, baseY + base * .81f))
        // While happy, two yellow dots appear beside the head, one on each side at different
        // heights.
        if (happy) {
            drawCircle(Color(0xFFF1C766), base * .13f, Offset(centre + base * 1.4f, baseY - shadow))
            drawCircle(Color(0xFFF1C766), base * .08f, Offset(centre - base * 1.45f, baseY - base * .3f))
        }
    }
}
