/*
 * Converts screen touches into a fixed 360 by 320 room space and computes the cat's position and
 * animation there. dragRoomPoint scales and centres the room into the view, and roomPoint then
 * drops points outside the visible band. clampDrag and land keep points inside the room, and every
 * pose from action passes through clampDrag. ambient builds an idle loop of 12-second segments
 * that wanders between fixed spots. action overlays an interaction on a base pose using a progress
 * value from 0 to 1.
 */
package cn.ralnorel.xiaowo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

object PetMotion {
  const val WIDTH = 360f
  const val HEIGHT = 320f
  const val MIN_X = 60f
  const val MAX_X = 300f
  const val MIN_DRAG_Y = 128f
  const val MIN_FLOOR_Y = 240f
  const val MAX_FLOOR_Y = 282f
  /**
   * Fallback coordinates when a dragged point is not finite.
   */
  val origin = PetPoint(176f, 261f)

  val facilities = listOf(
    PetFacility("toy", "yarn_ball", "毛线球", 264f, 287f, 24f, 22f),
    PetFacility("toy", "feather_wand", "逗猫棒", 253f, 256f, 33f, 42f),
    PetFacility("rest", "soft_bed", "软软猫窝", 184f, 286f, 56f, 24f),
    PetFacility("activity", "scratching_post", "猫抓柱", 314f, 253f, 25f, 49f),
    PetFacility("activity", "cat_tree", "猫爬架", 303f, 218f, 34f, 74f),
    PetFacility("decor", "window_cushion", "窗边软垫", 94f, 178f, 55f, 15f),
  )

  fun equipped(equipped: Map<String, String?>): List<PetFacility> {
    // A facility counts only when the map entry for its slot names exactly its id.
    return facilities.filter { equipped[it.slot] == it.id }
  }

  fun roomPoint(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    compact: Boolean,
  ): PetPoint? {
    val point = dragRoomPoint(x, y, width, height, compact) ?: return null
    val viewHeight = if (compact) HEIGHT - 80f else HEIGHT
    val minY = if (compact) 65f else 0f
    // In compact mode the visible band is y 65..305, matching the offset added in dragRoomPoint.
    return if (point.x in 0f..WIDTH && point.y in minY..viewHeight + minY) point else null
  }

  fun dragRoomPoint(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    compact: Boolean,
  ): PetPoint? {
    if (!x.isFinite() || !y.isFinite() || !width.isFinite() || !height.isFinite() || width <= 0f || height <= 0f) return null
    val baseHeight = if (compact) HEIGHT - 80f else HEIGHT
    // Uniform letterbox scale: a 720×640 view gives scale 2 and zero offsets, so a touch at (360,
    // 320) maps to (180, 160).
    val scale = min(width / WIDTH, height / baseHeight)
    val roomOffsetX = (width - WIDTH * scale) / 2f
    val roomOffsetY = (height - baseHeight * scale) / 2f
    val offsetY = if (compact) 65f else 0f
    return PetPoint((x - roomOffsetX) / scale, (y - roomOffsetY) / scale + offsetY)
  }

  fun clampDrag(point: PetPoint): PetPoint {
    // A non-finite coordinate is replaced by the origin coordinate before clamping.
    val x = point.x.finiteOr(origin.x).coerceIn(MIN_X, MAX_X)
    val y = point.y.finiteOr(origin.y).coerceIn(MIN_DRAG_Y, MAX_FLOOR_Y)
    return PetPoint(x, y)
  }

  fun land(point: PetPoint): PetPoint {
    val clamped = clampDrag(point)
    // Lowers the point onto the floor band: (50, 150) becomes (60, 240).
    return PetPoint(clamped.x, clamped.y.coerceIn(MIN_FLOOR_Y, MAX_FLOOR_Y))
  }

  fun hitsCat(point: PetPoint, pose: PetPose): Boolean {
    // The box spans 88 units wide, from 117 above the floor to 12 below it.
    return point.x in pose.x - 44f..pose.x + 44f && point.y in pose.floor - 117f..pose.floor + 12f
  }

  fun facilityAt(point: PetPoint, equipped: Map<String, String?>): String? {
    // The bowl area is checked first, so it takes priority over any overlapping facility.
    if (point.x in 39f..96f && point.y in 262f..304f) return "bowl"
    return this.equipped(equipped).firstOrNull {
      // Each test is a rectangle of half-size radiusX by radiusY, and the first match in list
      // order wins.
      abs(point.x - it.x) <= it.radiusX && abs(point.y - it.y) <= it.radiusY
    }?.id
  }

  fun ambient(seconds: Float, anchor: PetPoint): PetPose {
    val clamped = seconds.finiteOr(0f).coerceIn(0f, 1_000_000f)
    val segment = floor(clamped / 12f).toInt()
    val phase = clamped % 12f
    val spots = listOf(
      PetPoint(109f, 261f),
      PetPoint(237f, 271f),
      PetPoint(170f, 252f),
      PetPoint(275f, 263f),
      PetPoint(131f, 276f),
    )
    // The first segment starts from the landed anchor, and each later segment starts where the
    // previous one ended, cycling through five spots.
    val start = if (segment == 0) land(anchor) else spots[(segment - 1) % spots.size]
    val end = spots[segment % spots.size]
    val moving = phase < 3.4f
    // For example, at 13.7 s the segment is 1 and the phase is 1.7, so smooth(0.5) places the cat
    // halfway between the first two spots.
    val point = interpolate(start, end, smooth((phase / 3.4f).coerceIn(0f, 1f)))
    val mode = when {
      moving -> "walk"
      phase in 4.2f..6.4f -> if (segment % 2 == 0) "lick" else "stretch"
      segment % 3 == 2 && phase in 7f..11.5f -> "sleep"
      else -> "idle"
    }
    return PetPose(
      point.x,
      point.y,
      mode,
      if (moving) (phase * 2.4f) % 1f else (phase - 4.2f).coerceAtLeast(0f) / 2.2f % 1f,
      if (end.x < start.x) -1f else 1f,
      !moving && (phase in 3.6f..3.83f || phase in 9.7f..9.9f) || mode == "sleep",
    )
  }

  fun action(action: String, progress: Float, base: PetPose): PetPose {
    val value = progress.finiteOr(0f).coerceIn(0f, 1f)
    val arc = sin(value * PI).toFloat().coerceAtLeast(0f)
    // The ease rises over the first 27%, holds at 1, then falls over the last 17%; at 0.9 it is
    // about 0.63.
    val ease = when {
      value < 0.27f -> smooth(value / 0.27f)
      value > 0.83f -> smooth((1f - value) / 0.17f)
      else -> 1f
    }

    var x = base.x
    var y = base.floor
    // Actions that do not set a mode, such as ball and play, keep chase.
    var mode = "chase"
    var facing = base.facing
    when (action) {
      "pet" -> mode = "pet"
      "hug" -> { mode = "hug"; y -= 31f * arc }
      "climb" -> { mode = "climb"; x = mix(base.x, 298f, ease); y = mix(base.floor, 163f, arc); facing = 1f }
      "nap" -> { mode = "sleep"; x = mix(base.x, 181f, ease); y = mix(base.floor, 284f, ease) }
      "chase" -> { mode = "chase"; x = mix(base.x, 245f, arc); y -= sin(value * PI * 4).toFloat().absoluteValue * 22f * arc; facing = 1f }
      "ball" -> { x += (if (base.x > 185f) -1f else 1f) * 67f * arc; y -= sin(value * PI * 5).toFloat().absoluteValue * 7f * arc }
      "watch" -> { mode = "watch"; x = mix(base.x, 93f, ease); y = mix(base.floor, 178f, ease); facing = -1f }
      "feed" -> { mode = "feed"; x = mix(base.x, 111f, ease); y = mix(base.floor, 275f, ease); facing = -1f }
      "scratch" -> { mode = "scratch"; x = mix(base.x, 274f, ease); y = mix(base.floor, 265f, ease); facing = 1f }
      "play" -> { x += (if (base.x > 185f) -1f else 1f) * 67f * arc; y -= sin(value * PI * 5).toFloat().absoluteValue * 7f * arc }
      "rest" -> { mode = "sleep"; x = mix(base.x, 181f, ease); y = mix(base.floor, 284f, ease) }
      else -> return base
    }
    // Clamping limits raised targets such as climb to y 128 or lower.
    val clamped = clampDrag(PetPoint(x, y))
    return PetPose(clamped.x, clamped.y, mode, value, facing, action in listOf("pet", "hug", "rest", "nap"))
  }

  fun interpolate(start: PetPoint, end: PetPoint, fraction: Float): PetPoint {
    return PetPoint(mix(start.x, end.x, fraction), mix(start.y, end.y, fraction))
  }

  fun smooth(value: Float): Float {
    val bounded = value.coerceIn(0f, 1f)
    // Smoothstep 3v²−2v³, which has zero slope at both ends.
    return bounded * bounded * (3f - 2f * bounded)
  }

  private fun mix(a: Float, b: Float, amount: Float): Float {
    return a + (b - a) * amount.coerceIn(0f, 1f)
  }

  /**
   * NaN fails the comparison and infinities exceed MAX_VALUE, so both get the fallback.
   */
  private fun Float.finiteOr(fallback: Float): Float = if (absoluteValue <= Float.MAX_VALUE) this else fallback
}
