package com.calvelix.os.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Opal color palette.
 */
object OpalColors {

    // ── Core Palette ──────────────────────────────────────
    val Black = Color(0xFF0A0A0F)
    /**
     * Each value is 0xAARRGGBB; the leading FF makes every color in this palette fully opaque.
     */
    val Surface = Color(0xFF111118)
    val SurfaceLight = Color(0xFF1A1A24)

    // ── Gem Tones ─────────────────────────────────────────
    val Blue = Color(0xFF4A7CFF)
    val Purple = Color(0xFF8B5CF6)
    val Cyan = Color(0xFF22D3EE)
    val Opal = Color(0xFF6366F1)
    val White = Color(0xFFFAFAFA)

    // ── Muted / Neutral ───────────────────────────────────
    val Muted = Color(0xFF6B7280)
    val MutedLight = Color(0xFF9CA3AF)
    val Warm = Color(0xFFF59E0B)

    val Dim = Color(0xFF374151)

    // ── Mode-specific accents ─────────────────────────────
    val GemBlue = Color(0xFF3B82F6)
    /**
     * Same value as Purple, but a separate field, so changing either leaves the other as is.
     */
    val GemPurple = Color(0xFF8B5CF6)
    val GemCyan = Color(0xFF06B6D4)
    val GemPink = Color(0xFFEC4899)

    // Entertainment
    val EntWarm = Color(0xFF1F1510)
    val EntAccent = Color(0xFFD97706)

    // Focus
    val FocusBackground = Color(0xFF050510)
    /**
     * Same value as GemBlue and NotifPerson; each can be changed independently.
     */
    val FocusAccent = Color(0xFF3B82F6)
    val FocusGlow = Color(0xFF1D4ED8)

    // Sleep
    val SleepBackground = Color(0xFF020208)
    val SleepDim = Color(0xFF1F2937)
    /**
     * Same value as Dim, kept as its own field.
     */
    val SleepClock = Color(0xFF374151)

    // Notification tiers
    val NotifPerson = Color(0xFF3B82F6)
    val NotifDigest = Color(0xFF6B7280)
    val NotifWarning = Color(0xFFEF4444)
}
