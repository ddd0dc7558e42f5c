/*
 * Holds which setup permissions are granted; every flag starts false.
 */
package com.calvelix.os.ui.setup

data class PermissionState(
    val accessibility:  Boolean = false,
    val overlay:        Boolean = false,
    val usageStats:     Boolean = false,
    val notifications:  Boolean = false,
    val defaultLauncher: Boolean = false
) {
    /**
     * Notifications do not count toward this check.
     */
    val allRequiredGranted get() = accessibility && overlay && usageStats && defaultLauncher
}
