package com.calvelix.os.system

import android.graphics.drawable.Drawable

// ============================================================================
// Data Models
// ============================================================================

/**
 * Represents a single installed application with enriched Opal-specific
 * metadata (category, icon, deep-link).
 */
data class OpalApp(
    val packageName: String,
    val label: String,
    val category: AppCategory,
    val icon: Drawable?,
    val deepLink: String?
) {
    /** Utility and system apps suit a focus session; messaging and entertainment do not. */
    val isFocusAllowed: Boolean get() = category == AppCategory.UTILITY || category == AppCategory.SYSTEM
}
