/*
 * Seven plain constants with no fields or methods; callers give them meaning.
 */
package com.cyvotor.android.helper

enum class AttachmentDestination {
    Comment,
    Reply,
    Mod_Activity,
    User_Activity,
    Gallery,
    WebView,
    IssueTracking,
}
