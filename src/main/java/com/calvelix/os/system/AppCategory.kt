package com.calvelix.os.system

/**
 * Category assigned to each installed app in the Opal ecosystem.
 */
enum class AppCategory {
    ENTERTAINMENT,
    MESSAGING,
    /** Default for apps not listed in any other category. */
    UTILITY,
    /**
     * Only packages in AppManager's hard-coded SYSTEM set get this category.
     */
    SYSTEM
}
