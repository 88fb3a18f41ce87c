/*
 * Presenter for a full-screen image screen. On creation it hides the action bar and passes the
 * "url" string from the given bundle to the view's showImage.
 */
package com.cyvotor.android.gallery.presenter

import android.os.Bundle
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.gallery.view.FullImageActivityView

class FullImageActivityPresenter(view: FullImageActivityView) : BasePresenter(view) {
    var mView = view

    override fun onApiError(error: String) {

    }

    override fun onCreateChild(savedInstance: Bundle?) {
        var url: String? = null

        if (savedInstance != null) {
            url = savedInstance.getString("url")
        }

        setShowActionBar(false)

        // The bundle must be non-null and hold "url". Otherwise url stays null and the assertion
        // throws.
        mView.showImage(url!!)
    }

    override fun onReadOnlyAccess() {

    }

    override fun getActionBarTitle(): String? = null
}
