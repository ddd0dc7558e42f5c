package com.calvelix.os.ui.theme

/**
 * Current OpalOS mode, provided through LocalOpalMode.
 */
enum class OpalMode {
    /**
     * The default for OpalTheme, and for LocalOpalMode outside any provider.
     */
    UTILITY,
    ENTERTAINMENT,
    FOCUS,
    SLEEP
}
