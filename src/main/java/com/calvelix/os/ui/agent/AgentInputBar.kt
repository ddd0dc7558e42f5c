package com.calvelix.os.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ── Agent input bar ──────────────────────────────────────────────────────────

/**
 * A bar that only opens the agent chat; the typing happens in the chat itself.
 */
@Composable
fun AgentInputBar(onClick: () -> Unit) {
    Text(
        text = "Ask Opal…",
        style = OpalType.body,
        color = OpalColors.muted,
        modifier = Modifier
            .navigationBarsPadding()
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(OpalColors.surfaceLight)
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 14.dp),
    )
}
