/*
 * A moderator message as a title plus a body, both null until set.
 */
package com.cyvotor.android.api.model

/**
 * description holds HTML.
 */
class ModeratorMessageBean {
    var title: String? = null
    var description: String? = null
}
