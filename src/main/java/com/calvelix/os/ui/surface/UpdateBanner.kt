/*
 * Turns an UpdateStatus into a one-line banner: a message plus the buttons that suit that status,
 * each wired to one of the three callbacks. Idle and Checking return before any layout, so the
 * banner takes no space in those states. Downloading shows its progress with no button, Available
 * offers Download and Dismiss, ReadyToInstall offers Install, and an error shows in the warning
 * colour with Dismiss.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calvelix.os.service.UpdateStatus
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ── Update banner: one line above the current surface ──
@Composable
fun UpdateBanner(
    status: UpdateStatus,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // As an expression with no else, this when must name every UpdateStatus case, so a new case
    // won't compile until it gets a message. Example: Downloading with progress 42 reads
    // "Downloading… 42%".
    val text = when (status) {
        // Nothing to show while idle or checking.
        UpdateStatus.Idle, UpdateStatus.Checking -> return
        is UpdateStatus.Available -> "Update ${status.versionName} available"
        is UpdateStatus.Downloading -> "Downloading… ${status.progress}%"
        is UpdateStatus.ReadyToInstall -> "Update ${status.versionName} ready"
        is UpdateStatus.Error -> status.message
    }

    // The outer padding comes before clip and background, so it acts as a margin around the
    // rounded card. The later start padding insets the text from the card's left edge, while the
    // TextButtons bring their own spacing on the right.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(OpalColors.surfaceLight)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) leaves the buttons their room; a long error ends in an ellipsis.
        Text(
            text,
            style = OpalType.bodySmall,
            color = if (status is UpdateStatus.Error) OpalColors.notifWarning else OpalColors.white,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(vertical = 12.dp),
        )
        // The buttons follow the text within the same row. Downloading falls to else and gets
        // none, and Idle or Checking never reach this point because of the early return.
        when (status) {
            is UpdateStatus.Available -> {
                BannerButton("Download", onDownload)
                BannerButton("Dismiss", onDismiss)
            }
            is UpdateStatus.ReadyToInstall -> BannerButton("Install", onInstall)
            is UpdateStatus.Error -> BannerButton("Dismiss", onDismiss)
            else -> {}
        }
    }
}

/**
 * Shared look for every banner action: a borderless TextButton with a blue label.
 */
@Composable
private fun BannerButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, style = OpalType.label, color = OpalColors.blue)
    }
}
