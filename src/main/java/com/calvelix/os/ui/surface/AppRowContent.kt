/*
 * Draws one row of an app grid inside a lazy list, taking apps already split into rows. Called
 * with a row index, it lays that row's apps out as equal-width cells and sends a chosen app's
 * package name to onLaunchApp.
 */
package com.calvelix.os.ui.surface

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvelix.os.system.OpalApp

// ── App row item ─────────────────────────────────────────────────────────────

class AppRowContent(
    private val appRows: List<List<OpalApp>>,
    private val onLaunchApp: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The index must be valid for appRows, or the lookup throws.
            for (app in appRows[index]) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    AppGridItem(app) { onLaunchApp(app.packageName) }
                }
            }
            // Fill the rest of a short row so each cell keeps the same width.
            repeat(5 - appRows[index].size) {
                // Cells and spacers share weight 1f, so a 3-app row gets 2 spacers and five equal
                // slots. Over 5 apps, repeat runs zero times.
                Spacer(Modifier.weight(1f))
            }
        }
        // Sits outside the Row, adding a 12dp vertical gap below each row.
        Spacer(Modifier.height(12.dp))
    }
}
