/*
 * Groups entertainment apps by kind for their per-app budgets.
 */
package com.calvelix.os.mode

enum class EntertainmentCategory {
    SOCIAL, VIDEO, MUSIC, GAMES, READING, OTHER
}
