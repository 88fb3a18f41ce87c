/*
 * Describes an issue status by its id, its marker colour and a message reference.
 */
package com.cyvotor.android.api.model

class IssueStatus {
    var id: String? = null
    var markerColor: String? = null
    var messageReference: String? = null
}
