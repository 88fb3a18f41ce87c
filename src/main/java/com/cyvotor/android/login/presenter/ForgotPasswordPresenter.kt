/*
 * Drives the password-reset screen. A reset click shows the progress bar and sends the email to
 * the forgot-password endpoint. When the response carries no error flag, the reset layout is
 * swapped for the instructions layout. An error response or a failed request hides the bar and
 * shows a long api_error toast, which leaves the user on the reset form.
 */
package com.cyvotor.android.login.presenter

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.login.view.ForgotPasswordView

class ForgotPasswordPresenter(view: ForgotPasswordView) : BasePresenter(view) {
    var mView = view

    override fun onCreateChild(savedInstance: Bundle?) {
        mView.animateBackground()
    }

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onApiError(error: String) {
    }

    override fun onReadOnlyAccess() {
    }

    fun onResetPasswordClicked(email: String) {
        mView.setShowProgressBar(true)
        QualeVioApi.run { QualeVioApi.endpoints.forgotPassword(email) }.subscribe({
            if (!it.error) {
                mView.setShowResetLayout(false)
                mView.setShowInstructionsLayout(true)
            } else {
                Toast.makeText(mView.baseActivity,mView.baseActivity.getString(R.string.api_error),Toast.LENGTH_LONG).show()
            }
            // Reached for both values of the error flag; the failure callback below hides the bar
            // on its own path.
            mView.setShowProgressBar(false)
        },{
            mView.setShowProgressBar(false)
            Log.e("ForgotPasswordPresenter", "Password reset request failed", it)
            Toast.makeText(mView.baseActivity,mView.baseActivity.getString(R.string.api_error),Toast.LENGTH_LONG).show()
        })
    }

    fun onCancelClicked() {
        mView.baseActivity.onBackPressed()
    }
}
