/*
 * Draws the pet room on a Canvas, scaled from fixed room units to the box, and turns taps and
 * long-press drags into callbacks. Motion state (elapsed time, idle phase, fall, drag point,
 * anchor) sits in remembered states that two effects advance only while moving. Each composition
 * picks the pose from drag, fall, action or idle motion, in that order. The pointer handlers
 * restart only when compact or active changes, so they read the latest action, pose and callbacks
 * through rememberUpdatedState. drawPetCat draws in local units with the cat's feet at the origin.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/** A point in the 360 by 320 room units of PetMotion. */
data class PetPoint(val x: Float, val y: Float)

/**
 * The pet's room: wall, floor and window (by night after dark in Beijing time), the equipped
 * facilities, the bowl and the calico cat. The cat wanders idly while [animate] or [motion] is on
 * and the system's animator scale allows motion; [action] plays by [progress]. A tap on the cat calls [onPet]; while
 * [active], a tap on the bowl or a facility calls [onPlay] with "bowl" or its id, and a long press
 * or drag of the cat picks it up, calls [onHug] and lands it on the floor.
 */
@Composable
fun PetScene(
    stage: Int,
    modifier: Modifier = Modifier,
    animate: Boolean = false,
    action: String = "",
    progress: Float = 0f,
    onPet: (() -> Unit)? = null,
    active: Boolean = false,
    motion: Boolean = false,
    equipment: Map<String, String> = emptyMap(),
    onHug: (() -> Unit)? = null,
    onPlay: ((String) -> Unit)? = null,
) {
    /**
     * Motion needs a request (animate or motion) and also the system allowing it.
     */
    val moving = (animate || motion) && petMotionEnabled()
    /**
     * Starts from the current Beijing time; watchBeijingNight keeps it updated for as long as the
     * scene is shown.
     */
    val night = remember { mutableStateOf(beijingNight()) }
    val elapsed = remember { mutableFloatStateOf(0f) }
    val idlePhase = remember { mutableFloatStateOf(0f) }
    val falling = remember { mutableStateOf(false) }
    val fallTime = remember { mutableFloatStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    /**
     * dragPoint is where the held cat is; anchor is the spot the idle motion is based on, and it
     * moves only when the cat lands.
     */
    val dragPoint = remember { mutableStateOf(PetMotion.origin) }
    val anchor = remember { mutableStateOf(PetMotion.origin) }
    /**
     * These let the long-running pointer handlers see current values without restarting.
     */
    val currentAction = rememberUpdatedState(action)
    val currentEquipment = rememberUpdatedState(equipment)
    val currentCatTap = rememberUpdatedState(onPet)
    val currentFacilityTap = rememberUpdatedState(onPlay)
    val currentHug = rememberUpdatedState(onHug)
    LaunchedEffect(Unit) { watchBeijingNight(night) }
    /**
     * Keyed on moving: turning it off cancels the frame loop and turning it on starts a new one.
     */
    LaunchedEffect(moving) {
        if (moving) runPetFrameLoop(falling, fallTime, dragging, currentAction, elapsed)
    }
    LaunchedEffect(moving) { if (moving) idlePhaseTicker(idlePhase) }
    val idle = PetMotion.ambient(elapsed.floatValue, anchor.value)
    /**
     * Priority is drag, then fall, then action, then idle, so a held cat ignores any action.
     */
    val pose = when {
        dragging.value -> PetPose(dragPoint.value.x, dragPoint.value.y, "hug", 0f, idle.facing)
        // The fall fraction is fallTime / 0.24; for example, 0.12 puts the cat halfway from
        // dragPoint to anchor.
        falling.value -> PetMotion.interpolate(dragPoint.value, anchor.value, fallTime.floatValue / 0.24f)
            .let { PetPose(it.x, it.y, "idle", 0f, idle.facing) }
        action.isNotBlank() -> PetMotion.action(action, progress, idle)
        else -> idle
    }
    val currentPose = rememberUpdatedState(pose)
    BoxWithConstraints(modifier) {
        // The compact view (rows 65..305 of the room) fits boxes wider than the whole room's shape.
        val compact = maxWidth > maxHeight * 1.3f
        Canvas(
            Modifier.matchParentSize()
                .pointerInput(compact, active, tapHandler(compact, active, currentAction, dragging, falling, currentPose, currentCatTap, currentEquipment, currentFacilityTap))
                .pointerInput(compact, active) {
                    // Without active, no drag detector is installed, so the cat can't be picked
                    // up.
                    if (!active) return@pointerInput
                    fun roomPoint(offset: Offset) =
                        PetMotion.dragRoomPoint(offset.x, offset.y, size.width.toFloat(), size.height.toFloat(), compact)
                    detectDragGesturesAfterLongPress(
                        onDragStart = { offset ->
                            val point = roomPoint(offset)
                            if (currentAction.value.isBlank() && !falling.value && point != null && PetMotion.hitsCat(point, currentPose.value)) {
                                dragPoint.value = PetMotion.clampDrag(point)
                                dragging.value = true
                            }
                        },
                        onDrag = { change, _ ->
                            if (dragging.value) roomPoint(change.position)?.let { dragPoint.value = PetMotion.clampDrag(it) }
                        },
                        onDragEnd = {
                            if (dragging.value) {
                                // Resetting elapsed restarts the idle motion from the new anchor.
                                anchor.value = PetMotion.land(dragPoint.value)
                                elapsed.floatValue = 0f
                                fallTime.floatValue = 0f
                                // The fall only shows while moving; otherwise no loop advances
                                // fallTime, and the cat appears at the anchor at once.
                                falling.value = moving
                                dragging.value = false
                                // The hug callback runs after the landing state is set.
                                currentHug.value?.invoke()
                            }
                        },
                        onDragCancel = { dragging.value = false },
                    )
                },
        ) {
            val baseHeight = if (compact) PetMotion.HEIGHT - 80f else PetMotion.HEIGHT
            val top = if (compact) 65f else 0f
            // With the room at 360 by 320: a 720 by 640 box gives scale 2, while a compact 720 by
            // 300 box uses 240 rows and gives scale 1.25.
            val scale = min(size.width / PetMotion.WIDTH, size.height / baseHeight)
            withTransform({
                // Centres the scaled room; in the compact example, x shifts by (720 - 450) / 2 =
                // 135.
                translate((size.width - PetMotion.WIDTH * scale) / 2f, (size.height - baseHeight * scale) / 2f)
                scale(scale, scale, Offset.Zero)
                // Applied after scaling, so it is in room units and puts row 65 at the top.
                translate(0f, -top)
            }) {
                // Hides anything drawn outside the rows in view.
                clipRect(0f, top, PetMotion.WIDTH, top + baseHeight) {
                    // Drawn back to front: room, facilities, bowl, then the cat.
                    drawPetRoom(night.value, stage)
                    drawPetFacilities(equipment, action, progress)
                    drawPetBowl(action, progress)
                    // pulse runs from -1 to 1 with the idle phase; a cat being held or falling is
                    // drawn as held.
                    drawPetCat(pose, CalicoCoat(night.value), sin(idlePhase.floatValue * 2f * PI.toFloat()), dragging.value || falling.value)
                }
            }
        }
    }
}

/** The cat stands with its feet at (pose.x, pose.floor), about 112 units tall, facing by pose.facing. */
private fun DrawScope.drawPetCat(pose: PetPose, coat: CalicoCoat, pulse: Float, held: Boolean) {
    val sleeping = pose.mode == "sleep"
    val stretch = pose.mode == "stretch"
    // Walking bobs the body twice per step cycle.
    val bob = if (pose.mode == "walk") abs(sin(pose.phase * 2f * PI.toFloat())) * 2f else 0f
    // The shadow is drawn before the transform, so it neither bobs nor flips.
    drawOval(Color(0xFF8C7660).copy(alpha = 0.18f), Offset(pose.x - 30f, pose.floor - 5f), Size(60f, 10f))
    withTransform({
        translate(pose.x, pose.floor - bob)
        // A negative facing mirrors the cat about its feet.
        scale(pose.facing, 1f, Offset.Zero)
    }) {
        // The tail is drawn first so the body covers its base.
        drawCalicoTail(coat, held || pose.mode == "hug", sleeping, pulse)
        if (sleeping) {
            drawCalicoBody(coat, Offset(-36f, -44f), Size(72f, 44f), curled = true)
        } else {
            // Stretching makes the body wider and lower: 70 by 48 against 56 by 60.
            val width = if (stretch) 70f else 56f
            val height = if (stretch) 48f else 60f
            drawCalicoBody(coat, Offset(-width / 2f, -height), Size(width, height))
            // Front paws; walking moves them in turn.
            val step = if (pose.mode == "walk") sin(pose.phase * 2f * PI.toFloat()) * 3f else 0f
            // The paws move by opposite offsets, so one leads while the other trails.
            drawRoundRect(coat.white, Offset(-15f + step, -7f), Size(12f, 8f), CornerRadius(4f))
            drawRoundRect(coat.white, Offset(4f - step, -7f), Size(12f, 8f), CornerRadius(4f))
        }
        // The head's position depends on the mode, measured from the feet.
        val head = when {
            sleeping -> Offset(20f, -26f)
            stretch -> Offset(22f, -50f)
            pose.mode == "lick" -> Offset(4f, -68f)
            else -> Offset(0f, -74f)
        }
        withTransform({
            translate(head.x, head.y)
            // The sleeping head is shrunk to 85%.
            if (sleeping) scale(0.85f, 0.85f, Offset.Zero)
        }) {
            // When petted, the ears twitch three full cycles per phase unit, up to 3 units each
            // way.
            val earTwitch = if (pose.mode == "pet") sin(pose.phase * 6f * PI.toFloat()) * 3f else 0f
            drawCalicoFace(coat, pose.eyesClosed, pose.mode, pose.phase, earTwitch)
        }
    }
}
