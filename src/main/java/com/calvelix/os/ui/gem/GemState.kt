/*
 * Holds the values Gem draws from, with a preset for each mode. Gem reads brightness, pulseSpeed,
 * hue, saturation and isFlowing.
 */
package com.calvelix.os.ui.gem

/**
 * Color.hsv needs hue in 0..360 and saturation and brightness in 0..1, so values outside those
 * ranges make drawing fail.
 */
data class GemState(
    val brightness: Float = 0.7f,
    val pulseSpeed: Float = 1.0f,
    val hue: Float = 220f,
    val saturation: Float = 0.6f,
    val isFlowing: Boolean = false,
    val mode: GemMode = GemMode.NEUTRAL
) {
    enum class GemMode {
        FOCUSED, NEUTRAL, DRIFTING, RESTING, DEEP_FLOW
    }

    /**
     * Lower pulseSpeed means slower breathing: focused pulses every 5 seconds and deepFlow every
     * 15; deepFlow is the only preset with isFlowing set.
     */
    companion object {
        val focused = GemState(
            brightness = 0.9f,
            pulseSpeed = 0.6f,
            hue = 210f,
            saturation = 0.7f,
            mode = GemMode.FOCUSED
        )
        val neutral = GemState()
        val drifting = GemState(
            brightness = 0.4f,
            pulseSpeed = 1.4f,
            hue = 30f,
            saturation = 0.5f,
            mode = GemMode.DRIFTING
        )
        val resting = GemState(
            brightness = 0.3f,
            pulseSpeed = 0.3f,
            hue = 250f,
            saturation = 0.3f,
            mode = GemMode.RESTING
        )
        val deepFlow = GemState(
            brightness = 1.0f,
            pulseSpeed = 0.2f,
            hue = 200f,
            saturation = 0.8f,
            isFlowing = true,
            mode = GemMode.DEEP_FLOW
        )
    }
}
