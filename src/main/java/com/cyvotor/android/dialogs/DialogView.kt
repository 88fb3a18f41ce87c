/*
 * Holds an Activity and a list of strings, and hands both to a DialogPresenter, which builds and
 * shows the dialog when createDialog runs.
 */
package com.cyvotor.android.dialogs

import android.app.Activity
import android.os.Bundle

import com.cyvotor.android.dialogs.presenter.DialogPresenter
import com.cyvotor.android.dialogs.view.IDialogView

import java.util.ArrayList

class DialogView(activity: Activity, content: ArrayList<String>) : IDialogView {

    val TAG = "DialogView"

    var mPresenter: DialogPresenter = DialogPresenter(this)

    var mActivity: Activity = activity

    var mContent: ArrayList<String> = content

    /**
     * The bundle goes unchanged to the presenter, which attaches it to each item-click event.
     */
    fun createDialog(bundle: Bundle) {
        mPresenter.createDialog(mContent, bundle)
    }

    override fun getActivity(): Activity {
        return mActivity
    }
}
