/*
 * Presents the first choice of the multi-tenant login: a manual username login or a login by
 * emailed link. Each choice logs an analytics event and starts its activity for a result with
 * INTRO_REQUEST_CODE. The intent carries the matching LoginType text under "loginType". A
 * RESULT_OK that comes back under that code is passed on and this screen finishes; other results
 * keep it on screen.
 */
package com.cyvotor.android.login.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.login.LoginType
import com.cyvotor.android.login.MultiTenantEmailActivity
import com.cyvotor.android.login.MultiTenantUsernameLoginAppActivity
import com.cyvotor.android.login.view.MultiTenantAppIntroView
import java.util.Timer

class MultiTenantIntroPresenter(view: MultiTenantAppIntroView) : BasePresenter(view) {
    /**
     * Both launches share this code, so onActivityResult cannot tell which login path succeeded
     * and treats them alike.
     */
    var INTRO_REQUEST_CODE = 2
    var timer: Timer? = null
    var mView = view

    override fun onCreateChild(savedInstance: Bundle?) {
        setShowActionBar(false)
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.LOGIN_INTRO_VIEW))
    }

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onApiError(error: String) {
    }

    override fun onReadOnlyAccess() {
    }

    fun onStop() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    fun onSignInManuallyLayout() {
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.CLICKED_MANUAL_LOGIN))
        val intent = Intent(mView.baseActivity, MultiTenantUsernameLoginAppActivity::class.java)
        // The enum crosses the intent as its toString() text, not as a serializable value.
        intent.putExtra("loginType", LoginType.MULTI_TENANT_USERNAME.toString())
        mView.baseActivity.startActivityForResult(intent, INTRO_REQUEST_CODE)
    }

    fun onMagicLinkLayoutClicked() {
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.CLICKED_MAGIC_LINK_LOGIN))
        val intent = Intent(mView.baseActivity, MultiTenantEmailActivity::class.java)
        intent.putExtra("loginType", LoginType.MULTI_TENANT_MAGIC_LINK.toString())
        mView.baseActivity.startActivityForResult(intent, INTRO_REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == INTRO_REQUEST_CODE) {
            // A cancel or any other result code falls through and leaves the intro open, so the
            // user can pick a path again.
            if (resultCode == Activity.RESULT_OK) {
                mView.baseActivity.setResult(Activity.RESULT_OK)
                mView.baseActivity.finish()
            }
        }
    }

}
