/*
 * Gives a survey adapter the survey list it shows and its host Activity.
 */
package com.cyvotor.android.activity.view

import android.app.Activity

import com.cyvotor.android.api.model.Survey

import java.util.ArrayList

interface ActivitySurveysAdapterView {
    val surveys: ArrayList<Survey>
    val activity: Activity
}
