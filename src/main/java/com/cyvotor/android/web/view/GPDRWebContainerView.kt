package com.cyvotor.android.web.view

import androidx.fragment.app.Fragment

import com.cyvotor.android.base.view.BaseView

interface GPDRWebContainerView : BaseView {
    /**
     * This can return null, but GPDRWebContainerPresenter.onBackPressed casts the result without a
     * null check.
     */
    fun getWebViewFragment(): Fragment?
}
