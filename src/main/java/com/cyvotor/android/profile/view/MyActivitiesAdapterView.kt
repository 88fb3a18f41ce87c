package com.cyvotor.android.profile.view

import android.app.Activity

import com.cyvotor.android.api.model.NotificationBean

import java.util.ArrayList

/**
 * Gives an adapter the hosting Activity and the notification list it renders.
 */
interface MyActivitiesAdapterView {
    val activity : Activity
    val content : ArrayList<NotificationBean>
}
