/*
 * Renders the entertainment screen: a header row with the gem, the mode's remaining budget in
 * minutes and a "done" control, above a scrolling list with one card per entertainment app. The
 * caller supplies all state and callbacks, and the surface only reads ModeState and the
 * per-package AppBudget map. Taps are reported through onLaunchApp, with the tapped package name,
 * and through onSwitchToUtility. Each card looks up its budget by package name, and that lookup
 * decides its text, its progress bar and whether it can be tapped. An app whose budget is
 * exhausted is drawn dimmed and has no tap handler.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.calvelix.os.mode.AppBudget
import com.calvelix.os.mode.ModeState
import com.calvelix.os.system.AppCategory
import com.calvelix.os.system.OpalApp
import com.calvelix.os.ui.gem.Gem
import com.calvelix.os.ui.gem.GemState
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ---------------------------------------------------------------------------
// Entertainment surface — budgeted apps with budget display
// ---------------------------------------------------------------------------

@Composable
fun EntertainmentSurface(
    modeState: ModeState,
    gemState: GemState,
    entertainmentApps: List<OpalApp>,
    appBudgets: Map<String, AppBudget>,
    onLaunchApp: (String) -> Unit,
    onSwitchToUtility: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The warm background sits on the outer Box, so it extends under the system bars, while only
    // the inner Column is inset by systemBarsPadding.
    Box(modifier = modifier.fillMaxSize().background(OpalColors.entWarm)) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(20.dp))

            // Budget bar
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Gem(
                    state = gemState,
                    size = 32f,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Weight 1 gives this column all the width left between the gem and the "done"
                // label.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${modeState.budgetRemaining} min remaining",
                        style = OpalType.label,
                        color = OpalColors.mutedLight,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    LinearProgressIndicator(
                        progress = { 1f - modeState.budgetFraction },
                        modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                        color = OpalColors.entAccent,
                        trackColor = OpalColors.dim,
                        strokeCap = StrokeCap.Round,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Clip comes before clickable so the ripple is rounded, and padding comes after it
                // so the padded area is also tappable.
                Text(
                    "done",
                    style = OpalType.label,
                    color = OpalColors.mutedLight,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onSwitchToUtility() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // App list
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With spacedBy(12.dp), each edge spacer also gets a 12dp gap, so the first card
                // sits 16dp below the list top.
                item { Spacer(modifier = Modifier.height(4.dp)) }
                // Package names are the item keys, so they must be unique in entertainmentApps,
                // because LazyColumn throws on duplicate keys. Apps missing from appBudgets get a
                // null budget.
                items(entertainmentApps, key = { it.packageName }) { app ->
                    AppCard(
                        app = app,
                        budget = appBudgets[app.packageName],
                        onLaunch = { onLaunchApp(app.packageName) },
                    )
                }
                item { Spacer(modifier = Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Draws one app card whose look and tap behaviour depend on the optional budget.
 */
@Composable
private fun AppCard(
    app: OpalApp,
    budget: AppBudget?,
    onLaunch: () -> Unit,
) {
    // A null budget never locks the card. Only a present budget with isExhausted true does.
    val isLocked = budget?.isExhausted == true
    // For example, usedMinutes 12 and limitMinutes 30 give "12/30 min".
    val budgetText = if (budget == null) "no limit" else "${budget.usedMinutes}/${budget.limitMinutes} min"
    val categoryName = when (app.category) {
        // For entertainment apps with a budget, the budget's category name is reformatted, so a
        // name ABC becomes Abc. Without a budget, the label falls back to "Entertainment".
        AppCategory.ENTERTAINMENT -> budget?.category?.name?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "Entertainment"
        AppCategory.MESSAGING -> "Messaging"
        AppCategory.UTILITY -> "Utility"
        // The when is used as a value with no else branch, so a new AppCategory constant will not
        // compile until it gets a label here.
        AppCategory.SYSTEM -> "System"
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (isLocked) OpalColors.dim.copy(alpha = 0.3f)
                else OpalColors.surfaceLight.copy(alpha = 0.6f)
            )
            .then(if (!isLocked) Modifier.clickable { onLaunch() } else Modifier)
            .padding(16.dp)
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    app.label,
                    style = OpalType.title,
                    color = if (isLocked) OpalColors.dim else OpalColors.white,
                )
                Text(
                    budgetText,
                    style = OpalType.label,
                    color = if (isLocked) OpalColors.dim else OpalColors.muted,
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    categoryName,
                    style = OpalType.bodySmall,
                    color = if (isLocked) OpalColors.dim else OpalColors.mutedLight,
                )
                // This label appears only when locked, and SpaceBetween pushes it to the right
                // edge.
                if (isLocked) {
                    Text(
                        "budget spent",
                        style = OpalType.label,
                        color = OpalColors.dim,
                    )
                }
            }
            // The progress bar is omitted entirely for apps without a budget.
            if (budget != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // The fraction is clamped, so an overrun such as 1.4 shows a full bar and a
                // negative value shows an empty one.
                LinearProgressIndicator(
                    progress = { budget.fraction.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(2.dp).clip(RoundedCornerShape(1.dp)),
                    color = if (isLocked) OpalColors.dim else OpalColors.entAccent,
                    trackColor = OpalColors.dim.copy(alpha = 0.3f),
                    strokeCap = StrokeCap.Round,
                )
            }
        }
    }
}
