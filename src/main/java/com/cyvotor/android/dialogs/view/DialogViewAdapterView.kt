/*
 * Declares the two things an implementer must supply: a list of strings and an Activity.
 */
package com.cyvotor.android.dialogs.view

import android.app.Activity

interface DialogViewAdapterView {

    fun getContent(): ArrayList<String>
    fun getActivity(): Activity
}
