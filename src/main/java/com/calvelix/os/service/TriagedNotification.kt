package com.calvelix.os.service

/**
 * A notification with its assigned Opal priority.
 */
data class TriagedNotification(
    val packageName: String,
    val title: String,
    val text: String,
    val priority: NotificationPriority,
    val timestamp: Long = System.currentTimeMillis()
)
