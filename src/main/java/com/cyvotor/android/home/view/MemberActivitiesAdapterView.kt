/*
 * Supplies the host activity and its content list to an adapter.
 */
package com.cyvotor.android.home.view

import android.app.Activity

import com.cyvotor.android.api.model.Content

interface MemberActivitiesAdapterView {
    fun getActivity(): Activity
    fun getContent(): ArrayList<Content>
}
