/*
 * An id with a message reference; both nullable and null by default.
 */
package com.cyvotor.android.api.model

class IssuePriorityScoreTypes {
    var id: Int? = null
    var messageReference: String? = null
}
