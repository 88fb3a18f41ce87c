/*
 * Wraps a nullable list of issue type wrappers.
 */
package com.cyvotor.android.api.model

class IssueTypesWrapper {
    var issueTypes: List<IssueTypeWrapper>? = null
}
