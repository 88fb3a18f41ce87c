/*
 * Declares what a screen offers to the code that drives it: access to its hosting BaseActivity,
 * reporting API errors, showing or hiding the action bar, starting activities from an Intent, and
 * alert dialogs with one or two buttons.
 */
package com.cyvotor.android.base.view

import android.content.DialogInterface
import android.content.Intent

import com.cyvotor.android.base.BaseActivity

interface BaseView {

    val baseActivity: BaseActivity

    fun onApiError(errorMessage: String?)

    fun setShowActionBar(show: Boolean)

    fun navigateToActivity(intent: Intent)

    fun showAlertDialogWithTwoOptions(message: String,
                                      positiveOption: String,
                                      negativeOption: String,
                                      positiveListener: DialogInterface.OnClickListener,
                                      negativeListener: DialogInterface.OnClickListener)

    /**
     * Same as the overload above, but it takes a title, which may be null.
     */
    fun showAlertDialogWithTwoOptions(title: String?,
                                      message: String,
                                      positiveOption: String,
                                      negativeOption: String,
                                      positiveListener: DialogInterface.OnClickListener,
                                      negativeListener: DialogInterface.OnClickListener)

    /**
     * neutralText defaults to null, so callers can omit it and leave the button label to the
     * implementer.
     */
    fun showAlertDialogWithDismiss(title: String,
                                   message: String,
                                   neutralListener: DialogInterface.OnClickListener,
                                   neutralText: String? = null)
    /**
     * A dismiss-only variant that takes no listener and no custom button text.
     */
    fun showAlertDialogWithDismiss(title: String,
                                   message: String)

}
