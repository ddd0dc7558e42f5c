/*
 * Draws one app cell with a fixed 64 dp width: a 44 dp icon from AppIconImage inside a circular
 * ring, then a one-line centred label. The ring is always drawn at 1.5 dp, and highlighting only
 * switches its colour between the focus accent and transparent, so the cell is the same size
 * either way. The caller picks the label colour and decides what a tap does.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calvelix.os.system.OpalApp
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ── Focus grid cell ──────────────────────────────────────────────────────────

/**
 * One app in the focus grid. A highlighted app gets a ring around its icon; the label takes
 * [labelColor].
 */
@Composable
fun OpalAppIcon(
    app: OpalApp,
    highlighted: Boolean,
    onClick: () -> Unit,
    labelColor: Color,
) {
    // Clip comes before clickable, so the tap ripple stays inside the 12 dp rounded corners. The
    // vertical padding comes after clickable, so that padding also takes taps.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Border comes before padding, so the 4 dp padding sits inside the ring and leaves a gap
        // around the icon. The box is 44 + 2 × 4 = 52 dp wide, which fits the 64 dp column.
        Box(
            modifier = Modifier
                .border(
                    1.5.dp,
                    if (highlighted) OpalColors.focusAccent else Color.Transparent,
                    CircleShape,
                )
                .padding(4.dp),
        ) {
            AppIconImage(app, 44.dp)
        }
        Spacer(Modifier.height(6.dp))
        // The label is cut to one line with an ellipsis, so a long name never makes this cell
        // taller than the others.
        Text(
            app.label,
            style = OpalType.caption,
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
