package com.calvelix.os.ui.launcher

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.calvelix.os.mode.ModeState
import com.calvelix.os.ui.theme.OpalMode
import kotlin.math.abs

/**
 * The launcher's content with the mode swipes laid over it.
 *
 * Swipes: up from the bottom fifth of the screen → [onBottomSwipeUp], up from anywhere else →
 * [onSwipeUp], and left, right and down → the matching callback. A swipe counts once it
 * has moved 80dp along its longer axis; shorter moves are taps or scrolls and call nothing.
 */
@Composable
fun OpalScreen(
    currentMode: OpalMode,
    engineState: ModeState,
    onSwipeUp: () -> Unit,
    onSwipeLeft: () -> Unit,
    onSwipeRight: () -> Unit,
    onSwipeDown: () -> Unit,
    onBottomSwipeUp: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            // The callbacks read the mode they were made with, so detection restarts with them
            // whenever the mode changes.
            .pointerInput(currentMode) {
                val threshold = 80.dp.toPx()
                awaitEachGesture {
                    // The Initial pass sees each move before the content (lists, buttons) takes
                    // it, and consumes nothing, so scrolling and taps still work underneath.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    var last = down
                    while (last.pressed) {
                        last = awaitPointerEvent(PointerEventPass.Initial).changes
                            .firstOrNull { it.id == down.id } ?: break
                    }
                    val dx = last.position.x - down.position.x
                    val dy = last.position.y - down.position.y
                    when {
                        abs(dx) > abs(dy) && dx > threshold -> onSwipeRight()
                        abs(dx) > abs(dy) && dx < -threshold -> onSwipeLeft()
                        abs(dy) >= abs(dx) && dy > threshold -> onSwipeDown()
                        abs(dy) >= abs(dx) && dy < -threshold -> {
                            if (down.position.y > size.height * 0.8f) onBottomSwipeUp()
                            else onSwipeUp()
                        }
                    }
                }
            },
    ) {
        LauncherContent.content()
    }
}
