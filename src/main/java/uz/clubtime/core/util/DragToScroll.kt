package uz.clubtime.core.util

import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.exp
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Px of drag per wheel notch, chosen by OS. */
private val pxPerWheelUnit: Float =
    System.getProperty("os.name").orEmpty().lowercase().let { os ->
        when {
            os.contains("win") -> 20f
            os.contains("mac") -> 10f
            else -> 16f
        }
    }

/** Below this throw speed (px/s) just stop dead; above it, glide with exponential friction. */
private const val FLING_MIN_PX_PER_S = 400f

/**
 * Scrolls the Swing content of the supplied [window] by pressing and dragging, posting synthetic
 * [MouseWheelEvent]s, with throw-and-glide inertia on release (see [glide]).
 *
 * A drag only engages as a vertical pan once it has travelled past the touch slop and is moving
 * more vertically than horizontally, and it only claims the moves (via `consume()`) once the drag
 * is established. A move already consumed by someone else before that ends the gesture.
 */
fun Modifier.dragToScroll(window: ComposeWindow): Modifier = pointerInput(window) {
    val slop = viewConfiguration.touchSlop
    // Scope for the glide coroutine launched on release.
    coroutineScope {
        var fling: Job? = null
        awaitPointerEventScope {
            while (true) {
                val press = awaitPointerEvent(PointerEventPass.Main)
                if (press.type != PointerEventType.Press) continue
                fling?.cancel() // any new press stops an in-flight glide
                // Presses with no pressed pointer are skipped; only the first pressed pointer is
                // tracked.
                val down = press.changes.firstOrNull { it.pressed } ?: continue
                val velocity = VelocityTracker()
                velocity.addPosition(down.uptimeMillis, down.position)
                var last = down.position
                val start = down.position
                var dragging = false
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: continue
                    // Wheel events are ignored during the gesture.
                    if (event.type == PointerEventType.Scroll) continue
                    // A release before the drag engages ends the gesture without consuming,
                    // leaving the click to others.
                    if (!change.pressed || event.type == PointerEventType.Release) {
                        if (dragging) {
                            change.consume()
                            // The release is sampled too, so a drag held still before release
                            // reads as stopped.
                            velocity.addPosition(change.uptimeMillis, change.position)
                            val speed = velocity.calculateVelocity().y
                            if (abs(speed) > FLING_MIN_PX_PER_S) {
                                val at = change.position
                                // Speed is sampled once at release; the glide keeps the release
                                // position as its target point.
                                fling = launch { glide(window, at, speed) }
                            }
                        }
                        break
                    }
                    if (event.type == PointerEventType.Move) {
                        velocity.addPosition(change.uptimeMillis, change.position)
                        if (!dragging) {
                            // Before the drag engages, a move another handler has consumed
                            // abandons this gesture until the next press.
                            if (change.isConsumed) break
                            val roam = change.position - start
                            // Only movement from the press point counts, so slow creeping still
                            // engages once past the slop.
                            if (abs(roam.y) <= slop || abs(roam.y) <= abs(roam.x)) continue
                            dragging = true
                            last = change.position
                        }
                        // Measured from the previous move, not from start, so the slop distance is
                        // never scrolled.
                        val dy = change.position.y - last.y
                        last = change.position
                        change.consume() // claims the move for the drag
                        if (dy != 0f) postWheel(window, change.position, dyPx = dy, fingerDown = true)
                    }
                }
            }
        }
    }
}

/**
 * Exponential glide after release: every frame posts an integrated wheel delta and decays the
 * throw velocity toward zero. Any new press cancels it (handled in the caller).
 */
private suspend fun glide(window: ComposeWindow, at: Offset, startVelocityPxPerSec: Float) {
    var velocity = startVelocityPxPerSec
    var last = System.nanoTime()
    val tauSeconds = 0.325f
    // The glide also stops when the coroutine is cancelled at delay by a new press.
    while (abs(velocity) > 60f) { // below ~1 px/frame
        delay(16) // ~60 Hz tick
        val now = System.nanoTime()
        // Measured elapsed time is used rather than the nominal 16 ms, so late ticks still move
        // the right distance.
        val dt = (now - last) / 1_000_000_000f
        last = now
        postWheel(window, at, dyPx = velocity * dt, fingerDown = false)
        // With tau 0.325 s, each 16 ms tick keeps about 95% of the speed; 2000 px/s drops under 60
        // px/s in roughly 1.1 s.
        velocity *= exp(-dt / tauSeconds)
    }
}

/** One wheel notch per [pxPerWheelUnit] px of drag; `fingerDown` sets the button-1-down modifier. */
private fun postWheel(window: ComposeWindow, at: Offset, dyPx: Float, fingerDown: Boolean) {
    // Compose positions are in device pixels while Swing expects scaled user-space coordinates; a
    // missing or non-positive scale falls back to 1.0.
    val scale = window.graphicsConfiguration?.defaultTransform?.scaleX?.takeIf { it > 0.0 } ?: 1.0
    val root = window.contentPane
    val screenX = (at.x / scale).toInt()
    val screenY = (at.y / scale).toInt()
    // No component under the point means the delta is dropped, not queued.
    val target = SwingUtilities.getDeepestComponentAt(root, screenX, screenY) ?: return
    val p = SwingUtilities.convertPoint(root, screenX, screenY, target)
    // Fractional precise rotation, nudged off exact whole numbers.
    var notches = -dyPx.toDouble() / pxPerWheelUnit
    // An exact whole-number rotation is shifted by 0.002 notches, so 2.0 becomes 2.002 and -1.0
    // becomes -1.002; values already off a whole number pass unchanged.
    if (abs(notches - notches.toInt()) < 0.002) notches += if (notches >= 0) 0.002 else -0.002
    val event = MouseWheelEvent(
        target, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), if (fingerDown) InputEvent.BUTTON1_DOWN_MASK else 0,
        p.x, p.y, 0, 0, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 0, notches,
    )
    // Dispatch runs on the Swing event thread, so events post in call order but after this
    // function returns.
    SwingUtilities.invokeLater { target.dispatchEvent(event) }
}
