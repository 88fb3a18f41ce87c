/*
 * Requires implementers to supply an Activity instance when asked.
 */
package com.cyvotor.android.dialogs.view

import android.app.Activity

interface IDialogView {

    fun getActivity(): Activity
}
