/*
 * Wraps a nullable list of issue priority score types.
 */
package com.cyvotor.android.api.model

class IssuePriorityScoreTypesWrapper {
    var issuePriorityScoreTypes: List<IssuePriorityScoreTypes>? = null
}
