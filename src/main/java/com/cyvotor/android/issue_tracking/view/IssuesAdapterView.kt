/*
 * Gives an issue list adapter its host activity, its IssueItem content and the adapter itself.
 */
package com.cyvotor.android.issue_tracking.view

import android.app.Activity

import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.issue_tracking.adapter.IssuesAdapter

interface IssuesAdapterView {
    val activity: Activity
    val content: List<IssueItem>
    fun getAdapter(): IssuesAdapter
}
