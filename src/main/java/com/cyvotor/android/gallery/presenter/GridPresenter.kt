/*
 * Presenter for the attachment grid screen. It passes its view to BasePresenter, leaves every
 * lifecycle hook empty and sets no action bar title.
 */
package com.cyvotor.android.gallery.presenter

import android.os.Bundle
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.gallery.view.GridView

class GridPresenter(val mView: GridView) : BasePresenter(mView) {
    override fun onApiError(error: String) {

    }

    override fun onCreateChild(savedInstance: Bundle?) {

    }

    override fun onReadOnlyAccess() {

    }

    override fun getActionBarTitle(): String? = null
}
