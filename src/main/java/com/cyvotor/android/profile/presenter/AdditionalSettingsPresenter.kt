/*
 * Loads footer pages for the view as soon as the presenter is created, by calling the API's
 * postLogin with the app's screen size and passing the response's footer pages to the view.
 * Failures are only printed, and the action bar title comes from a string resource.
 */
package com.cyvotor.android.profile.presenter

import android.os.Bundle
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.view.AdditionalSettingsView

class AdditionalSettingsPresenter(view: AdditionalSettingsView) : BasePresenter(view) {

    var mView = view

    override fun onCreateChild(savedInstance: Bundle?) {
        loadAdditionalSettings()
    }

    override fun getActionBarTitle(): String {
        return mView.baseActivity.getString(R.string.additional_info)
    }

    override fun onReadOnlyAccess() {

    }


    fun loadAdditionalSettings() {
        // FCApp.screenWidth and screenHeight must already be set before this runs.
        QualeVioApi.run { QualeVioApi.endpoints.postLogin(FCApp.screenWidth!!, FCApp.screenHeight!!) }
                .subscribe({ value ->
                    val footerPages = value.data?.footerPages
                    // Expects the response to carry both data and footerPages.
                    mView.setContent(footerPages!!)
                }, { e ->
                    e.printStackTrace()
                })
    }

    override fun onApiError(error: String) {
    }
}
