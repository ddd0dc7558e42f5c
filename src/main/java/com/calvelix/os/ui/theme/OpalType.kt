/*
 * Holds a fixed set of TextStyle values that screens read directly; none of them depends on
 * OpalMode or the theme provider. Sizes run from 48sp down to 12sp, and the two largest use light
 * weight with negative letter spacing.
 */
package com.calvelix.os.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Opal typography.
 */
object OpalType {

    val displayLarge = TextStyle(
        fontSize = 48.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = (-1.5).sp
    )

    val displayMedium = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = (-0.5).sp
    )

    val title = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp
    )

    val body = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.2.sp
    )

    val bodySmall = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.1.sp
    )

    /**
     * Same 12sp size as caption, but with Medium weight, wider 0.5sp spacing and no set
     * lineHeight.
     */
    val label = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.5.sp
    )

    /**
     * Only this style and caption set lineHeight. 22sp over 15sp gives about 1.47× spacing. The
     * other styles leave lineHeight unspecified.
     */
    val agentMessage = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.1.sp,
        lineHeight = 22.sp
    )

    /**
     * At 12sp, the 16sp lineHeight gives about 1.33× spacing.
     */
    val caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.2.sp,
        lineHeight = 16.sp
    )
}
