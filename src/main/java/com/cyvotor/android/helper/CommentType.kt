package com.cyvotor.android.helper

/**
 * This enum defines comment types
 */
enum class CommentType {
    /**
     * Each value shares its name with an AttachmentDestination entry.
     */
    User_Activity,
    Gallery,
    Mod_Activity,
    IssueTracking,
}
