package com.cyvotor.android.api.model

/**
 * The logged-in user of the post-login settings. readOnlyAccess is null when not sent.
 */
class User {
    var avatar: String? = null
    var readOnlyAccess: Boolean? = null
}
