package com.calvelix.os.ui.gem

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A small gem that fills the size its modifier gives it.
 */
@Composable
fun GemAvatar(
    state: GemState,
    modifier: Modifier = Modifier,
) {
    // Gem takes its size in dp as a Float, so the box's smaller side is passed on.
    BoxWithConstraints(modifier = modifier) {
        Gem(state = state, size = minOf(maxWidth, maxHeight).value)
    }
}
