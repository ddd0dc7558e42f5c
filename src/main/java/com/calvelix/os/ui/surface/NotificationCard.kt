/*
 * Draws one triaged notification as a single rounded row: a colored dot for its priority, a short
 * app label taken from the package name, and a one-line message. The message takes whatever width
 * remains and is cut with an ellipsis.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calvelix.os.service.NotificationPriority
import com.calvelix.os.service.TriagedNotification
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ── Individual Notification Card ──────
@Composable
fun NotificationCard(notification: TriagedNotification) {
    // Immediate uses blue, Digest muted and Drop dim, so the dot is the only cue to priority on
    // the card.
    val priorityColor = when (notification.priority) {
        NotificationPriority.IMMEDIATE -> OpalColors.blue
        NotificationPriority.DIGEST    -> OpalColors.muted
        NotificationPriority.DROP      -> OpalColors.dim
    }

    // Uses the last package segment with its first letter upper-cased, e.g. "org.sample.notes"
    // gives "Notes"; a name without dots is kept whole.
    val appName = notification.packageName.substringAfterLast(".").replaceFirstChar { it.uppercase() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(OpalColors.surfaceLight)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Priority dot
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(priorityColor)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text  = appName,
            color = OpalColors.mutedLight,
            style = OpalType.label
        )
        Spacer(Modifier.width(8.dp))
        // Falls back to the body text when the title is empty; weight(1f) gives this text only the
        // width left after the dot and label, so long messages are ellipsized instead of pushing
        // the row wider.
        Text(
            text      = notification.title.ifEmpty { notification.text },
            color     = OpalColors.white.copy(alpha = 0.85f),
            style     = OpalType.bodySmall,
            maxLines  = 1,
            overflow  = TextOverflow.Ellipsis,
            modifier  = Modifier.weight(1f)
        )
    }
}
