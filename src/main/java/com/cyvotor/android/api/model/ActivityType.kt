package com.cyvotor.android.api.model

/**
 * Ordinals follow declaration order, so inserting a constant shifts later ordinals.
 */
enum class ActivityType {

    /**
     * Activity for user content (All Notifications).
     * Effectively every activity that registers the user as an author.
     */
    USER,

    /**
     * Activity that registers mod changes to user content (Moderator Approvals).
     */
    MOD,

    /**
     * Activity that registers issue tracking related changes to user content (Issue Tracking).
     */
    ISSUE_TRACKING
}
