/*
 * Presenter for a screen that shows a web view with a data-protection consent notice inside the
 * activity returned by the view's baseActivity. Accepting it calls the backend and finishes that
 * activity with RESULT_OK. Back presses go to the web fragment first and otherwise ask whether to
 * quit.
 */
package com.cyvotor.android.web.presenter

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.web.WebViewFragment
import com.cyvotor.android.web.view.GPDRWebContainerView

class GPDRWebContainerPresenter(view: GPDRWebContainerView) : BasePresenter(view) {

    var mView: GPDRWebContainerView

    init {
        mView = view
    }

    override fun onCreateChild(savedInstance: Bundle?) {

    }

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onApiError(error: String) {

    }

    override fun onReadOnlyAccess() {

    }

    fun onAcceptGPDR() {
        // The activity only closes once the server has confirmed acceptance. On error the stack
        // trace is printed and the screen stays open, so the user can accept again.
        val observable = QualeVioApi.run { QualeVioApi.endpoints.acceptGPDR() }
        observable.subscribe(
            {
                finishGPDRActivity()
            },
            { error ->
                error.printStackTrace()
            }
        )
    }

    fun finishGPDRActivity() {
        // The result is set before finish() so the starting activity receives RESULT_OK in its
        // onActivityResult.
        mView.baseActivity.setResult(Activity.RESULT_OK)
        mView.baseActivity.finish()
    }

    fun onMoreInfoClicked() {
        val privacy = "privacy"
        // The format string already has the path built in, so the output is the configured base
        // URL followed by "/privacy". The format call ignores the extra privacy argument.
        val url = String.format("%s/$privacy", ConfigHelper.baseUrl, privacy)
        WebViewHelper.showWebsite(mView.baseActivity, url)
    }

    /**
     * If the web fragment handled back itself, for example by going back in its history, nothing
     * else happens.
     */
    fun onBackPressed() {
        val fragment = mView.getWebViewFragment()
        // When there is no WebViewFragment (null or any other Fragment type), the quit dialog is shown.
        if ((fragment as? WebViewFragment)?.onBackPressed() != true){
            mView.baseActivity.showAlertDialogWithTwoOptions(mView.baseActivity.getString(R.string.gpdr_alert),
                    mView.baseActivity.getString(R.string.quit_app),
                    mView.baseActivity.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, _ ->
                        mView.baseActivity.finish()
                    },
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }
            )
        }
    }
}
