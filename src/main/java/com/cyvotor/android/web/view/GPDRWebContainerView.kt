package com.cyvotor.android.web.view

import androidx.fragment.app.Fragment

import com.cyvotor.android.base.view.BaseView

interface GPDRWebContainerView : BaseView {
    /**
     * This can return null; GPDRWebContainerPresenter.onBackPressed then shows the quit dialog.
     */
    fun getWebViewFragment(): Fragment?
}
