package com.calvelix.os.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Opal color palette.
 */
object OpalColors {

    // ── Core Palette ──────────────────────────────────────
    val black = Color(0xFF0A0A0F)
    /**
     * Each value is 0xAARRGGBB; the leading FF makes every color in this palette fully opaque.
     */
    val surface = Color(0xFF111118)
    val surfaceLight = Color(0xFF1A1A24)

    // ── Gem Tones ─────────────────────────────────────────
    val blue = Color(0xFF4A7CFF)
    val purple = Color(0xFF8B5CF6)
    val cyan = Color(0xFF22D3EE)
    val opal = Color(0xFF6366F1)
    val white = Color(0xFFFAFAFA)

    // ── Muted / Neutral ───────────────────────────────────
    val muted = Color(0xFF6B7280)
    val mutedLight = Color(0xFF9CA3AF)
    val warm = Color(0xFFF59E0B)

    val dim = Color(0xFF374151)

    // ── Mode-specific accents ─────────────────────────────
    val gemBlue = Color(0xFF3B82F6)
    /**
     * Same value as purple, but a separate field, so changing either leaves the other as is.
     */
    val gemPurple = Color(0xFF8B5CF6)
    val gemCyan = Color(0xFF06B6D4)
    val gemPink = Color(0xFFEC4899)

    // Entertainment
    val entWarm = Color(0xFF1F1510)
    val entAccent = Color(0xFFD97706)

    // Focus
    val focusBackground = Color(0xFF050510)
    /**
     * Same value as gemBlue and notifPerson; each can be changed independently.
     */
    val focusAccent = Color(0xFF3B82F6)
    val focusGlow = Color(0xFF1D4ED8)

    // Sleep
    val sleepBackground = Color(0xFF020208)
    val sleepDim = Color(0xFF1F2937)
    /**
     * Same value as dim, kept as its own field.
     */
    val sleepClock = Color(0xFF374151)

    // Notification tiers
    val notifPerson = Color(0xFF3B82F6)
    val notifDigest = Color(0xFF6B7280)
    val notifWarning = Color(0xFFEF4444)
}
