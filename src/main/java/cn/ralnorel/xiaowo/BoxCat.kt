/*
 * Draws a launch overlay on top of the app's content: a cardboard box whose flaps open and a
 * calico cat that jumps out, after which the overlay fades away. The same drawing loops an idle
 * animation when no intro progress is given. Both composables read the system animator duration
 * scale through a content observer, so a scale of zero disables both the intro and the idle loop.
 * LaunchExperience runs awaitLaunchIntro, which waits briefly for the system splash to leave and
 * for one frame, records a start time, then holds the overlay for a fixed span. A second effect
 * turns the elapsed time into a 0..1 fraction, which drives BoxCatIllustration and the overlay's
 * alpha.
 */
package cn.ralnorel.xiaowo

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffectResult

/**
 * Animations count as allowed when the global animator duration scale is above zero. When the
 * setting is absent, the default of 1 counts as allowed, and a scale of 0 returns false.
 */
private fun ContentResolver.readAnimationsAllowed(): Boolean {
    return Settings.Global.getFloat(
        this,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f
    ) > 0f
}

/**
 * Returns a state-backed flag, starting from the value read at first composition, so callers
 * recompose when the animator duration scale setting changes.
 */
@Composable
private fun animationsAllowed(): Boolean {
    val contentResolver = LocalContext.current.contentResolver
    // remember has no key, so a new resolver does not reset this value; the observer below keeps
    // it current.
    val allowed = remember {
        mutableStateOf(contentResolver.readAnimationsAllowed())
    }

    DisposableEffect(contentResolver) {
        val mainHandler = Handler(Looper.getMainLooper())
        // Callbacks are posted to the main looper, so the state write happens on the main thread.
        val observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean) {
                allowed.value = contentResolver.readAnimationsAllowed()
            }
        }

        // notifyForDescendants is false, so only this exact setting URI triggers onChange.
        contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer
        )

        // Unregistering when the effect leaves, or when the resolver key changes, stops the
        // observer writing to a state the composition no longer holds.
        onDispose {
            contentResolver.unregisterContentObserver(observer)
        }
    }

    return allowed.value
}

/**
 * The whole sequence is capped by maximumMillis, and a timeout returns null instead of throwing,
 * so callers simply continue. With the defaults, the splash wait takes up to 400 ms, then one
 * frame, then 1100 ms, which stays under the 2500 ms cap in the normal case.
 */
suspend fun awaitLaunchIntro(
    awaitSystemSplashExit: suspend () -> Unit,
    awaitFirstFrame: suspend () -> Unit,
    onStarted: () -> Unit,
    durationMillis: Long = 1100L,
    splashHintWaitMillis: Long = 400L,
    maximumMillis: Long = 2500L
) = withTimeoutOrNull(maximumMillis) {
    // The splash signal is only a hint: if it does not arrive within splashHintWaitMillis, the
    // intro goes ahead anyway.
    withTimeoutOrNull(splashHintWaitMillis) { awaitSystemSplashExit() }
    awaitFirstFrame()
    // onStarted runs only after a frame has been produced, so the start timestamp matches the
    // moment the overlay is drawn.
    onStarted()
    delay(durationMillis)
}

@Composable
fun LaunchExperience(
    showOnStart: Boolean,
    systemSplashGone: Boolean,
    content: @Composable () -> Unit
) {
    // If animations are turned off mid-intro, this becomes false and the first effect ends the
    // intro.
    val shouldAnimate = animationsAllowed()
    // rememberUpdatedState lets the long-running snapshotFlow see the latest systemSplashGone
    // without restarting the effect.
    val currentSystemSplashGone by rememberUpdatedState(systemSplashGone)
    // This is only the initial value: with no remember keys, later changes to showOnStart do not
    // restart the intro.
    val intro = remember { mutableStateOf(showOnStart && shouldAnimate) }
    val fraction = remember { mutableFloatStateOf(0f) }
    // Zero means the intro has not started; the frame loop below runs only once this holds a
    // positive timestamp.
    val startedAt = remember { mutableLongStateOf(0L) }

    // Keyed on intro.value, so setting it false through skip, back or completion cancels a running
    // awaitLaunchIntro.
    LaunchedEffect(intro.value, shouldAnimate) {
        if (!shouldAnimate) {
            intro.value = false
            return@LaunchedEffect
        }
        if (intro.value) {
            awaitLaunchIntro(
                awaitSystemSplashExit = { snapshotFlow { currentSystemSplashGone }.first { it } },
                awaitFirstFrame = { withFrameNanos { } },
                onStarted = { startedAt.longValue = SystemClock.elapsedRealtime() }
            )
            // Both completion and timeout return normally and reach this line, which hides the
            // overlay.
            intro.value = false
        }
    }
    // The effect restarts when onStarted sets startedAt; before that the loop condition is false
    // and it exits at once. On each frame, fraction = elapsed / 1100, so 550 ms gives 0.5, and the
    // value clamps to 1 from 1100 ms on. This 1100 matches awaitLaunchIntro's default duration.
    LaunchedEffect(intro.value, startedAt.longValue) {
        while (intro.value && startedAt.longValue > 0L) {
            withFrameNanos {
                fraction.floatValue =
                    ((SystemClock.elapsedRealtime() - startedAt.longValue).toFloat() /
                        1100f).coerceIn(0f, 1f)
            }
        }
    }

    // Back is consumed only while the overlay is showing.
    BackHandler(enabled = intro.value) { intro.value = false }

    Box(Modifier.fillMaxSize()) {
        // The content is composed beneath the overlay throughout, so it is already in place when
        // the overlay fades.
        content()

        if (intro.value) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The overlay stays fully opaque until 0.87, then fades linearly over the
                        // last 0.13. At 0.935 the alpha is 0.065 / 0.13 = 0.5, and at 1 it is 0.
                        // Reading fraction inside graphicsLayer limits the per-frame update to
                        // this layer block.
                        alpha = if (fraction.floatValue < 0.87f) {
                            1f
                        } else {
                            ((1f - fraction.floatValue) / 0.13f).coerceIn(0f, 1f)
                        }
                    },
                color = MaterialTheme.colorScheme.background
            ) {
                // safeDrawingPadding keeps the skip button and the illustration clear of system
                // bars and cutouts.
                Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                    TextButton(
                        onClick = { intro.value = false },
                        modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                        content = ComposableSingletonsBoxCat.skipTextLambda
                    )
                    Column(
                        modifier = Modifier.align(Alignment.Center).padding(bottom = 40.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Passing a non-null progress puts the illustration into intro mode, which
                        // turns off its idle loop.
                        BoxCatIllustration(
                            Modifier.width(240.dp).height(184.dp),
                            fraction.floatValue
                        )
                        Text(
                            stringResource(R.string.app_name),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the box and cat in a fixed 240 by 180 design space, scaled to fit. With introProgress
 * set, the scene follows it: the flaps open, the cat rises and the paws appear. With null, it
 * shows the finished scene and loops a 6-second phase for breathing, blinking, head tilt and flap
 * wobble.
 */
@Composable
fun BoxCatIllustration(
    modifier: Modifier = Modifier,
    introProgress: Float? = null
) {
    val animationsAllowed = animationsAllowed()
    val lifecycleOwner = LocalLifecycleOwner.current
    val phase = remember { mutableFloatStateOf(0f) }

    // The key uses introProgress != null rather than its value, so the effect does not restart on
    // every frame of the intro.
    LaunchedEffect(animationsAllowed, introProgress != null, lifecycleOwner) {
        if (!animationsAllowed || introProgress != null) return@LaunchedEffect
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and reruns it
        // on return, taking a new start time, so the phase restarts from 0.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Loops the idle phase from 0 to 1 while the screen is started
            val start = withFrameNanos { it }
            while (true) {
                // Milliseconds since start, taken modulo 6000 and scaled to 0..1: 7500 ms gives
                // 1500 / 6000 = 0.25.
                withFrameNanos { now ->
                    phase.floatValue = ((now - start) / 1_000_000L % 6_000L) / 6_000f
                }
            }
        }
    }

    // A null progress draws the completed end pose.
    val progress = introProgress ?: 1f
    // When animations are off or the intro is running, the phase stays at 0, so blink and head
    // tilt, which need later phase ranges, never appear.
    val loopPhase = if (introProgress == null && animationsAllowed) phase.floatValue else 0f

    // The content description differs between idle mode and intro mode.
    Canvas(modifier.semantics(mergeDescendants = false) {
        contentDescription = if (introProgress == null) {
            "纸箱里的三花小猫"
        } else {
            "三花小猫打开纸箱，轻轻跳出来"
        }
    }) {
        // A uniform scale that fits and centres the design space. For example, a 480 by 368 px
        // canvas gives scale min(2, 2.044) = 2, left 0 and top (368 − 360) / 2 = 4.
        val scale = min(size.width / BoxCatWidth, size.height / BoxCatHeight)
        val left = (size.width - BoxCatWidth * scale) / 2f
        val top = (size.height - BoxCatHeight * scale) / 2f

        withTransform({
            translate(left, top)
            scale(scale, scale, Offset.Zero)
        }) {
            val pulse = loopPhase * PI.toFloat() * 2f
            // jump runs from 0 to 1 over progress 0.28..0.73, while flap runs over 0.12..0.44, so
            // the flaps open before the cat moves.
            val jump = ((progress - 0.28f) / 0.45f).coerceIn(0f, 1f)
            val flap = ((progress - 0.12f) / 0.32f).coerceIn(0f, 1f)
            // Ease-out curve: at jump 0.5, catOut is 1 − 0.25 = 0.75.
            val catOut = 1f - (1f - jump) * (1f - jump)
            // A sine arc adds up to 15 units of extra lift mid-jump. It is forced to 0 near both
            // ends, so the rest poses are exact.
            val landing = if (jump < 0.001f || jump > 0.999f) 0f else sin(jump * PI).toFloat() * 15f
            // Smaller y is higher: the cat starts at 125, inside the box, and ends at 72 when
            // catOut is 1. In idle mode, sin(pulse) adds ±1.1 of breathing.
            val catTop = 125f - catOut * 53f - landing + sin(pulse) * 1.1f
            // A half-sine tilt of up to 4, during phase 0.54..0.67, which is about 0.78 s of each
            // 6 s loop.
            val headTilt = if (loopPhase in 0.54f..0.67f) {
                sin(((loopPhase - 0.54f) / 0.13f) * PI.toFloat()) * 4f
            } else {
                0f
            }
            // Two short phase windows with a gap between them give a double blink.
            val blink = loopPhase in 0.15f..0.185f || loopPhase in 0.19f..0.215f
            val idleFlap = if (introProgress == null) sin(pulse) * 1.5f else 0f
            val coat = CalicoCoat()
            val outline = Color(0xFF765548)
            val cardboard = Color(0xFFD6AF87)
            val flapColor = Color(0xFFE4C8A5)

            drawOval(Color(0xFFE9E1D5), Offset(53f, 153f), Size(137f, 15f))
            drawRoundRect(Color(0xFFB88F67), Offset(69f, 101f), Size(107f, 57f), CornerRadius(3f))

            // Clipping at y = 158, the bottom edge of the box, keeps the part of the cat still
            // inside the box from showing below it.
            withTransform({ clipRect(0f, 0f, size.width, 158f) }) {
                // The cat is drawn only after progress 0.22, which is before the jump begins at
                // 0.28.
                if (progress > 0.22f) {
                    drawCalicoBody(coat, Offset(88f, catTop + 18f), Size(67f, 74f))
                    withTransform({ translate(121f, catTop) }) {
                        withTransform({ scale(1.12f, 1.12f, Offset.Zero) }) {
                            drawCalicoFace(coat, blink, "idle", loopPhase, headTilt)
                        }
                    }
                }
            }

            // The left flap rotates around its outer hinge at (70, 105), reaching −112 degrees
            // when flap is 1; idleFlap adds ±1.5 of wobble.
            withTransform({
                rotate(-flap * 112f + idleFlap, Offset(70f, 105f))
            }) {
                drawRoundRect(flapColor, Offset(70f, 99f), Size(53f, 8f), CornerRadius(2f))
                drawLine(outline.copy(alpha = 0.32f), Offset(71f, 106f), Offset(123f, 106f), 1f)
            }
            // The right flap mirrors the left one, around (175, 105).
            withTransform({
                rotate(flap * 112f - idleFlap, Offset(175f, 105f))
            }) {
                drawRoundRect(flapColor, Offset(122f, 99f), Size(53f, 8f), CornerRadius(2f))
                drawLine(outline.copy(alpha = 0.32f), Offset(122f, 106f), Offset(174f, 106f), 1f)
            }
            // The front face is drawn after the cat and the flaps, so it covers the cat's lower
            // body.
            drawRoundRect(cardboard, Offset(70f, 108f), Size(106f, 51f), CornerRadius(3f))
            drawLine(outline.copy(alpha = 0.2f), Offset(70f, 108f), Offset(176f, 108f), 1.3f)
            drawRoundRect(Color(0xFFECD3AE), Offset(115f, 109f), Size(16f, 49f), CornerRadius(1f))

            val heart = Path()
            heart.moveTo(89f, 132f)
            heart.cubicTo(82f, 125f, 79f, 135f, 89f, 140f)
            heart.cubicTo(99f, 135f, 96f, 125f, 89f, 132f)
            heart.close()
            drawPath(heart, Color(0xFFA96754))

            // The paws over the rim appear only after progress 0.7. By then jump is 0.42 / 0.45 ≈
            // 0.93 and catOut is about 0.996, so the cat is nearly at its end height.
            if (progress > 0.7f) {
                drawRoundRect(coat.white, Offset(88f, 103f), Size(14f, 10f), CornerRadius(5f))
                drawRoundRect(coat.white, Offset(145f, 103f), Size(14f, 10f), CornerRadius(5f))
                drawLine(outline.copy(alpha = 0.4f), Offset(94f, 109f), Offset(94f, 112f), 0.8f)
                drawLine(outline.copy(alpha = 0.4f), Offset(151f, 109f), Offset(151f, 112f), 0.8f)
            }
        }
    }
}

/**
 * The design space that the drawing coordinates above use. The scene reaches y = 168 (the shadow
 * at 153 plus 15), which is inside the 180 height.
 */
private const val BoxCatWidth = 240f
private const val BoxCatHeight = 180f

/**
 * A class form of the observer inside animationsAllowed. On each change it writes the latest
 * allowed flag into the given state, on the handler's thread.
 */
class AnimationsObserver(
    private val resolver: ContentResolver,
    private val enabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        enabled.value = resolver.readAnimationsAllowed()
    }
}

/**
 * On dispose, unregisters the given observer from the resolver, which fits it for use as a
 * DisposableEffect result.
 */
class AnimationsObserverDisposable(
    private val resolver: ContentResolver,
    private val observer: AnimationsObserver,
) : DisposableEffectResult {
    override fun dispose() {
        resolver.unregisterContentObserver(observer)
    }
}
