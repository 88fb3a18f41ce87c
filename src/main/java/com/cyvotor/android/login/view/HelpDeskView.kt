/*
 * Exposes a hosting activity and an optional root layout for help desk code.
 */
package com.cyvotor.android.login.view

import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

interface HelpDeskView {
    fun getLayoutView(): RelativeLayout?

    fun getActivity(): AppCompatActivity
}
