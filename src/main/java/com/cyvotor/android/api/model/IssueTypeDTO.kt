/*
 * Carries only the marker colour of an issue type.
 */
package com.cyvotor.android.api.model

class IssueTypeDTO {
    var markerColor: String? = null
}
