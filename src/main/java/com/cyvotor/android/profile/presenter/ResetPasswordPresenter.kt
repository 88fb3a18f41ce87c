/*
 * Sets the reset-password screen's action-bar title and logs one analytics view event when the
 * screen is created. It makes no API calls and ignores both API errors and read-only access.
 */
package com.cyvotor.android.profile.presenter

import android.os.Bundle

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.view.ResetPasswordView

class ResetPasswordPresenter(view: ResetPasswordView) : BasePresenter(view) {

    var mView: ResetPasswordView = view

    override fun onReadOnlyAccess() {}

    override fun onCreateChild(savedInstance: Bundle?) {
        // When the analytics manager is null, no view event is logged.
        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.RESET_PASSWORD_VIEW))
    }

    override fun getActionBarTitle(): String? {
        return mView.baseActivity.getString(R.string.reset_password)
    }

    override fun onApiError(error: String) {}

}
