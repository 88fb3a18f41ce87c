/*
 * Supplies an issue-type adapter with its host activity and string entries.
 */
package com.cyvotor.android.issue_tracking.view

import android.app.Activity

interface IssuesTypeAdapterView {
    fun getActivity(): Activity
    fun getData(): List<String>
}
