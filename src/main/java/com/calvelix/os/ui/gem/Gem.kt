/*
 * Draws an animated gem on a Compose Canvas whose color, glow, pulse rate and shimmer come from a
 * GemState. One infinite transition drives three floats: a breathing value that swings between 0
 * and 1, a rotation angle for the highlight, and a shimmer phase. Each frame the canvas paints
 * layers in a fixed order: outer glow, body gradient, orbiting highlight, optional shimmer dots
 * when isFlowing, and a thin rim. Later layers paint over earlier ones, so changing the order
 * changes the look.
 */
package com.calvelix.os.ui.gem

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated, breathing gem drawn on a canvas; its look follows [state].
 */
@Composable
fun Gem(
    state: GemState,
    modifier: Modifier = Modifier,
    size: Float = 200f
) {
    val infiniteTransition = rememberInfiniteTransition(label = "gem")

    // Pulse length is 3000 ms divided by pulseSpeed, so 0.6 gives 5000 ms and 1.4 about 2142 ms;
    // Reverse mode makes breathe run 0 to 1 and back instead of snapping to 0.
    val breathe by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (3000 / state.pulseSpeed).toInt(),
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breathe"
    )

    // One turn every 20 seconds at constant speed; on restart 360 wraps to 0, the same angle, so
    // the highlight shows no jump.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 20000,
                easing = LinearEasing
            )
        ),
        label = "rotation"
    )

    // Phase from 0 to 1 every 5 seconds, turned into degrees for the shimmer dots below.
    val shimmer by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 5000,
                easing = LinearEasing
            )
        ),
        label = "shimmer"
    )

    Canvas(modifier = modifier.size(size.dp)) {
        // Inside the canvas, this.size is the drawn area in pixels, not the dp parameter; the
        // radius uses the smaller side so the gem fits.
        val centerX = this.size.width / 2
        val centerY = this.size.height / 2
        val radius = this.size.minDimension / 2

        // Scale runs from 0.85 up to 0.85 plus 0.15 times brightness, so at brightness 0.3 the
        // peak is 0.895 and dim states breathe less.
        val breatheScale = 0.85f + (breathe * 0.15f * state.brightness)
        val currentRadius = radius * breatheScale

        // At the default brightness 0.7 the glow alpha goes from 0.147 at breathe 0 to 0.21 at
        // breathe 1; the halo spans twice the body radius and uses half saturation for a paler
        // haze.
        val glowAlpha = state.brightness * 0.3f * (0.7f + breathe * 0.3f)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.hsv(state.hue, state.saturation * 0.5f, 1f).copy(alpha = glowAlpha),
                    Color.Transparent
                ),
                center = Offset(centerX, centerY),
                radius = currentRadius * 2f
            ),
            radius = currentRadius * 2f,
            center = Offset(centerX, centerY)
        )

        val mainColor = Color.hsv(state.hue, state.saturation, state.brightness)
        // Secondary hue is shifted 40 degrees and wrapped, so a hue of 340 becomes 20.
        val secondaryColor = Color.hsv(
            (state.hue + 40f) % 360f,
            state.saturation * 0.8f,
            state.brightness * 0.9f
        )

        // Body fades from the main color at the center through the secondary color to a darker
        // edge at 30 percent brightness.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    mainColor.copy(alpha = 0.9f),
                    secondaryColor.copy(alpha = 0.7f),
                    Color.hsv(state.hue, state.saturation, state.brightness * 0.3f).copy(alpha = 0.5f)
                ),
                center = Offset(centerX, centerY),
                radius = currentRadius
            ),
            radius = currentRadius,
            center = Offset(centerX, centerY)
        )

        val lightAngle = Math.toRadians(rotation.toDouble())
        // Highlight circles the center at 30 percent of the radius, following rotation.
        val lightX = centerX + (currentRadius * 0.3f * cos(lightAngle)).toFloat()
        val lightY = centerY + (currentRadius * 0.3f * sin(lightAngle)).toFloat()

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = (0.8f + breathe * 0.2f) * state.brightness * 0.4f),
                    Color.Transparent
                ),
                center = Offset(lightX, lightY),
                radius = currentRadius * 0.6f
            ),
            radius = currentRadius * 0.6f,
            center = Offset(lightX, lightY)
        )

        if (state.isFlowing) {
            val shimmerAngle = Math.toRadians(shimmer * 360.0)
            // Three dots 2.094 radians apart, roughly 120 degrees, sit at half the radius and make
            // one turn per shimmer cycle.
            for (i in 0..2) {
                val angle = shimmerAngle + (i * 2.094)
                val sX = centerX + (currentRadius * 0.5f * cos(angle)).toFloat()
                val sY = centerY + (currentRadius * 0.5f * sin(angle)).toFloat()
                drawCircle(
                    color = Color.White.copy(alpha = 0.15f),
                    radius = currentRadius * 0.15f,
                    center = Offset(sX, sY)
                )
            }
        }

        drawCircle(
            color = mainColor.copy(alpha = 0.2f),
            radius = currentRadius,
            center = Offset(centerX, centerY),
            style = Stroke(width = 1.dp.toPx())
        )
    }
}
