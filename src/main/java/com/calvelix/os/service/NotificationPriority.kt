package com.calvelix.os.service

/**
 * Priority levels assigned to incoming notifications.
 */
enum class NotificationPriority {
    /** Deliver immediately. */
    IMMEDIATE,
    /** Batch up for later digest review. */
    DIGEST,
    /** Silently drop the notification. */
    DROP
}
