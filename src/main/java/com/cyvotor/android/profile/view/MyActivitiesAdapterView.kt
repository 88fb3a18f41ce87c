/*
 * Gives an activities list adapter its host Activity and the NotificationBean items it shows.
 */
package com.cyvotor.android.profile.view

import android.app.Activity

import com.cyvotor.android.api.model.NotificationBean

import java.util.ArrayList

interface MyActivitiesAdapterView {
    fun getActivity(): Activity
    fun getContent(): ArrayList<NotificationBean>
}
