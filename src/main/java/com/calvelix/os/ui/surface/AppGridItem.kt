package com.calvelix.os.ui.surface

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.calvelix.os.system.OpalApp
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ── App grid cell ────────────────────────────────────────────────────────────

/**
 * One app in the utility grid: its icon with the label under it. A tap calls [onClick].
 */
@Composable
fun AppGridItem(
    app: OpalApp,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIconImage(app, 48.dp)
        Spacer(Modifier.height(6.dp))
        Text(
            app.label,
            style = OpalType.caption,
            color = OpalColors.mutedLight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The app's icon drawn from its Drawable, or a circle with the label's first letter when the
 * app has none.
 */
@Composable
internal fun AppIconImage(app: OpalApp, size: Dp) {
    // The bitmap is made once per icon, not on every recomposition.
    val bitmap = remember(app.icon) { app.icon?.toBitmap()?.asImageBitmap() }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(size))
    } else {
        Box(
            modifier = Modifier.size(size).clip(CircleShape).background(OpalColors.surfaceLight),
            contentAlignment = Alignment.Center,
        ) {
            Text(app.label.take(1).uppercase(), style = OpalType.title, color = OpalColors.white)
        }
    }
}
