/*
 * Draws the Focus-mode home screen as one scrolling column: a header with the session time and the
 * gem avatar, a search field, a grid of non-entertainment apps in rows of five, and an End Focus
 * button. An agent chat sheet can open over it. Local Compose state holds the search text and
 * whether the sheet is open. The app list flows from allApps through a category filter, then a
 * label filter, then five-per-row chunks, and each step is remembered against its own input, so it
 * recomputes only when that input changes. Launching an app, ending focus and sending chat
 * messages are all handed to the caller's callbacks.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvelix.os.system.AppCategory
import com.calvelix.os.system.OpalApp
import com.calvelix.os.ui.agent.AgentBottomSheet
import com.calvelix.os.ui.agent.AgentInputBar
import com.calvelix.os.ui.agent.AgentMessage
import com.calvelix.os.ui.gem.GemAvatar
import com.calvelix.os.ui.gem.GemState
import com.calvelix.os.ui.theme.OpalColors

/**
 * FocusSurface — displayed during Focus mode.
 *
 * Shows:
 *   - Focus session time remaining
 *   - App search field
 *   - Grid of apps that are not in the entertainment category
 *   - Gem avatar
 *   - End Focus button
 *
 * The bottom input bar opens the agent chat sheet.
 */
@Composable
fun FocusSurface(
    gemState: GemState,
    focusRemainingMinutes: Int,
    allApps: List<OpalApp>,
    onLaunchApp: (packageName: String) -> Unit,
    onEndFocus: () -> Unit,
    messages: List<AgentMessage> = emptyList(),
    onSend: (String) -> Unit = {},
    isThinking: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val remainingSec = 0 // seconds are always shown as zero
    // Minutes are padded to at least two digits, so 7 gives "07:00" and 125 gives "125:00". A
    // negative value keeps its sign inside the width, so -3 gives "-3:00".
    val timeText = "%02d:%02d".format(focusRemainingMinutes, remainingSec)

    // Both values are held with remember rather than rememberSaveable. The search text and the
    // open sheet therefore reset when this composable leaves composition or the activity is
    // recreated.
    var searchQuery    by remember { mutableStateOf("") }
    var showAgentChat  by remember { mutableStateOf(false) }

    // Only the ENTERTAINMENT category is removed here. isFocusAllowed hides nothing; it only
    // changes how an icon is drawn in the grid below.
    val focusApps = remember(allApps) { allApps.filter { it.category != AppCategory.ENTERTAINMENT } }
    // A blank query returns the category-filtered list as is. Otherwise a label is kept if the
    // query appears anywhere in it, ignoring case, so "cal" matches both "Calendar" and "Local".
    val filtered = remember(focusApps, searchQuery) {
        if (searchQuery.isBlank()) focusApps
        else focusApps.filter { it.label.contains(searchQuery, ignoreCase = true) }
    }
    // Twelve apps give rows of 5, 5 and 2, and SpaceAround spreads the short last row across the
    // full width. With no matches there are no rows and the grid disappears. Each row's LazyColumn
    // key is the packageName of its first app, so duplicate package names among row leaders would
    // break the list, since LazyColumn requires unique keys.
    val gridRows = remember(filtered) { filtered.chunked(5) }

    // The input bar sits in the Scaffold's bottomBar, and innerPadding is applied to the list so
    // the last rows and the End Focus button scroll clear of it. Tapping the bar only sets
    // showAgentChat.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .background(OpalColors.focusBackground),
        bottomBar = { AgentInputBar(onClick = { showAgentChat = true }) },
        containerColor = OpalColors.focusBackground,
    ) { innerPadding ->

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            // ── CLOCK + PLANET ROW ────────────────────────────────────────────
            item {
                // The header and the timer pill share one lazy item, so they always scroll
                // together as a single unit.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp, end = 24.dp, top = 48.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Time block — left, dominant
                    Column(modifier = Modifier.weight(1f)) {
                        // The same timeText is shown twice, once in this small caption and again
                        // in the pill below. Both always read minutes with ":00".
                        Text(
                            text = "FOCUS · $timeText",
                            color = OpalColors.focusAccent.copy(alpha = 0.75f),
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 3.sp,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                        Text(
                            text = "Opal.",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            fontSize = 52.sp,
                            letterSpacing = (-3).sp,
                        )
                    }

                    // Planet — small, right corner, passive
                    GemAvatar(
                        state    = gemState,
                        modifier = Modifier.size(52.dp),
                    )
                }

                // Timer pill — directly under the clock
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(OpalColors.focusAccent.copy(alpha = 0.14f))
                        .border(1.5.dp, OpalColors.focusAccent.copy(alpha = 0.35f), RoundedCornerShape(50))
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    // This pill gets its rounded look from clip, background and border all using
                    // RoundedCornerShape(50). The shape is applied once per modifier, so the fill
                    // and the outline line up.
                    Text(
                        text = "$timeText remaining",
                        color = OpalColors.focusAccent,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        letterSpacing = 0.5.sp,
                    )
                }

                Spacer(Modifier.height(20.dp))
            }

            // ── Search ────────────────────────────────────────────────────────
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(OpalColors.surfaceLight)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Typing sets searchQuery. The placeholder appears only for an empty query. A
                    // whitespace-only query is shown as typed, although the filter treats it as
                    // blank and lists every app.
                    BasicTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { field ->
                            if (searchQuery.isEmpty()) {
                                // The placeholder is composed before field(), so the real text
                                // field is drawn after it. The placeholder disappears on the first
                                // typed character.
                                Text(text = "Search for app", color = OpalColors.muted, fontSize = 15.sp)
                            }
                            field()
                        },
                    )
                }

                Spacer(Modifier.height(24.dp))
            }

            // ── Allowed apps grid ─────────────────────────────────────────────
            items(
                count = gridRows.size,
                key   = { gridRows[it].first().packageName },
            ) { rowIndex ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceAround,
                ) {
                    // Every icon launches its package through onLaunchApp. Apps with
                    // isFocusAllowed set are highlighted and get gemBlue labels; the rest use
                    // mutedLight but can still be tapped.
                    gridRows[rowIndex].forEach { app ->
                        OpalAppIcon(
                            app             = app,
                            highlighted     = app.isFocusAllowed,
                            onClick         = { onLaunchApp(app.packageName) },
                            labelColor      = if (app.isFocusAllowed)
                                OpalColors.gemBlue else OpalColors.mutedLight,
                        )
                    }
                }
            }

            // ── End Focus ─────────────────────────────────────────────────────
            item {
                Spacer(Modifier.height(32.dp))
                // Ending focus is handed straight to the caller. Nothing in this screen changes
                // when the button is tapped, so the caller must swap surfaces itself.
                TextButton(onClick = onEndFocus) {
                    Text(
                        text           = "End Focus",
                        color          = Color(0xFF444444),
                        fontSize       = 13.sp,
                        fontWeight     = FontWeight.Medium,
                        letterSpacing  = 0.5.sp,
                    )
                }
                Spacer(Modifier.height(48.dp))
            }
        }
    }

    // ── Agent Chat Bottom Sheet (Focus variant) ────────────────────────────────
    if (showAgentChat) {
        // The sheet is placed after the Scaffold, so it is drawn over the whole screen. Dismissing
        // it clears showAgentChat. By default messages is empty and onSend does nothing, so the
        // chat has no effect unless the caller supplies both.
        AgentBottomSheet(
            messages         = messages,
            onSend           = onSend,
            isThinking       = isThinking,
            onDismiss        = { showAgentChat = false },
        )
    }
}
