/*
 * Wraps a nullable list of issue entries.
 */
package com.cyvotor.android.api.model

class IssuesWrapper {
    var issues: List<IssueItem>? = null
}
