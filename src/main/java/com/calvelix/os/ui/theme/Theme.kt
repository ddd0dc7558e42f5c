/*
 * Passes an OpalMode down the composition for content to read through LocalOpalMode.
 */
package com.calvelix.os.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Without a provider, reads give UTILITY; as a static local, a changed mode recomposes all
 * provided content.
 */
val LocalOpalMode = staticCompositionLocalOf { OpalMode.UTILITY }

@Composable
fun OpalTheme(
    mode: OpalMode = OpalMode.UTILITY,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalOpalMode provides mode
    ) {
        content()
    }
}
