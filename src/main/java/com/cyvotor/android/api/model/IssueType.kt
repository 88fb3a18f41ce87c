/*
 * Lists issue kinds: ALL alongside ISSUE, BUG and FEATURE.
 */
package com.cyvotor.android.api.model

enum class IssueType {
    ALL,
    ISSUE,
    BUG,
    FEATURE
}
