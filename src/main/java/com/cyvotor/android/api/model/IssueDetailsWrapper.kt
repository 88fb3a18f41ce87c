/*
 * Pairs one nullable issue with a nullable flag telling whether it is archived.
 */
package com.cyvotor.android.api.model

class IssueDetailsWrapper {
    var archived: Boolean? = null
    var issue: Issue? = null
}
