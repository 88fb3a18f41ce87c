package com.cyvotor.android.api.model

/**
 * A data class, so the spinner finds a type by equal fields.
 */
data class IssueTypeWrapper(
        var type: String? = null,
        var issueTypeId: Int? = null,
        var markerColor: String? = null
)
