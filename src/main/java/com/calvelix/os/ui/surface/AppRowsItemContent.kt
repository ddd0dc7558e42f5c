/*
 * Renders one lazy-list item as a horizontal row of equally weighted app cells followed by a 12dp
 * gap. The class holds the prebuilt rows and a launch callback, and invoke is called per item
 * index, forwarding a tapped app's package name to onLaunchApp.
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

/**
 * Draws one row of the app grid; rows with fewer than five apps are filled with
 * weighted spacers so every column keeps the same width.
 */
internal class AppRowsItemContent(
  private val appRows: List<List<OpalApp>>,
  private val onLaunchApp: (String) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 0.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top
    ) {
      // index must be a valid position in appRows, or the lookup throws.
      appRows[index].forEach { app ->
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
          AppGridItem(
            app = app,
            onClick = { onLaunchApp(app.packageName) }
          )
        }
      }
      // A row of 3 apps gets 2 spacers, so each cell is one fifth of the width. A row of five or
      // more gets none, because repeat runs zero times for zero or negative counts.
      val emptySlots = 5 - appRows[index].size
      repeat(emptySlots) { Spacer(Modifier.weight(1f)) }
    }
    // The Row has no vertical padding, so this spacer is the only gap between consecutive rows.
    Spacer(Modifier.height(12.dp))
  }
}
