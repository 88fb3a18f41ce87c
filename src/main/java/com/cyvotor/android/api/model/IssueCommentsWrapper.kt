/*
 * Wraps a nullable list of issue comments.
 */
package com.cyvotor.android.api.model

class IssueCommentsWrapper {
    var issueComments: List<IssueComment>? = null
}
