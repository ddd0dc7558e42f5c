/*
 * Lays out the utility screen as one lazy column inside a scaffold: the gem, a card for each
 * notification, the app grid in rows of five, three mode buttons, and a version line that asks for
 * an update check. Tapping the input bar in the bottom bar sets a local flag that opens the agent
 * bottom sheet, and dismissing the sheet clears that flag. Every action goes up through a
 * callback. The messages list and the thinking flag pass straight from the caller into the sheet.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calvelix.os.service.TriagedNotification
import com.calvelix.os.system.OpalApp
import com.calvelix.os.ui.agent.AgentBottomSheet
import com.calvelix.os.ui.agent.AgentInputBar
import com.calvelix.os.ui.agent.AgentMessage
import com.calvelix.os.ui.gem.Gem
import com.calvelix.os.ui.gem.GemState
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ---------------------------------------------------------------------------
// Utility surface — gem, notifications, app grid and the mode buttons
// ---------------------------------------------------------------------------

@Composable
fun UtilitySurface(
    gemState: GemState,
    messages: List<AgentMessage>,
    isThinking: Boolean,
    notifications: List<TriagedNotification>,
    allApps: List<OpalApp>,
    onLaunchApp: (String) -> Unit,
    onSend: (String) -> Unit,
    onImageUpload: () -> Unit,
    onEntertainment: () -> Unit,
    onFocus: () -> Unit,
    onSleep: () -> Unit,
    onCheckUpdates: () -> Unit,
    versionName: String,
) {
    // This is local UI state only, saying whether the chat sheet is open. It is remembered but not
    // saved, so it goes back to closed if this composable leaves composition.
    var showAgentChat by remember { mutableStateOf(false) }
    // Rows of five; AppRowsItemContent fills a short last row with spacers.
    val rows = remember(allApps) { allApps.chunked(5) }

    // The bottom bar holds the agent input bar. innerPadding carries the bar's height, and
    // applying it to the list keeps the last items from sitting under the bar.
    Scaffold(
        modifier = Modifier.fillMaxSize().background(OpalColors.black),
        bottomBar = { AgentInputBar(onClick = { showAgentChat = true }) },
        containerColor = OpalColors.black,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Gem ──
            item {
                // The gem is the first lazy item, with fixed 24 dp gaps above and below. When
                // notifications is empty, the 16 dp spacer follows directly after it.
                Spacer(Modifier.height(24.dp))
                Gem(state = gemState, size = 120f)
                Spacer(Modifier.height(24.dp))
            }

            // ── Notifications ──
            items(notifications) { notification ->
                Box(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                    // Each notification is its own lazy item inside 20 dp side padding, so a card
                    // is composed only while it is on screen.
                    NotificationCard(notification)
                }
            }
            // This is the gap between the notifications and the app grid. The grid that follows
            // adds one lazy item per chunk; for example, 12 apps give three rows of 5, 5 and 2.
            item { Spacer(Modifier.height(16.dp)) }

            // ── App grid ──
            items(rows.size) { AppRowsItemContent(rows, onLaunchApp)(this, it) }

            // ── Modes ──
            item {
                // SpaceEvenly puts equal gaps around the three mode buttons. Each button only
                // calls its own callback.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    TextButton(onClick = onEntertainment) {
                        Text("Entertainment", style = OpalType.label, color = OpalColors.entAccent)
                    }
                    TextButton(onClick = onFocus) {
                        Text("Focus", style = OpalType.label, color = OpalColors.focusAccent)
                    }
                    TextButton(onClick = onSleep) {
                        Text("Sleep", style = OpalType.label, color = OpalColors.mutedLight)
                    }
                }
            }

            // ── Version ── a tap checks for an update now.
            item {
                // The same clip, clickable, padding order is used here. The first 12 dp vertical
                // padding is spacing outside the tap area, and the inner padding enlarges the area
                // that takes taps.
                Text(
                    "v$versionName",
                    style = OpalType.caption,
                    color = OpalColors.dim,
                    modifier = Modifier
                        .padding(vertical = 12.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onCheckUpdates() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }

    // The sheet is composed outside the Scaffold and only while the flag is true. Its onDismiss
    // clears the flag, which removes the sheet from composition.
    if (showAgentChat) {
        AgentBottomSheet(
            messages = messages,
            onSend = onSend,
            onImageUpload = onImageUpload,
            isThinking = isThinking,
            onDismiss = { showAgentChat = false },
        )
    }
}
