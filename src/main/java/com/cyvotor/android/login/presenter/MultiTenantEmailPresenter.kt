/*
 * Routes the email step of the multi-tenant login to its follow-up screens and closes itself when
 * they succeed. Both follow-up activities are started with the same request code. onActivityResult
 * must be forwarded by the hosting activity; it passes RESULT_OK up and finishes. A success
 * anywhere in the chain therefore unwinds back to the screen that started this one.
 */
package com.cyvotor.android.login.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.login.MultiTenantCheckEmailActivity
import com.cyvotor.android.login.MultiTenantMultipleCommunitiesActivity
import com.cyvotor.android.login.view.MultiTenantAppEmailView
import com.google.gson.GsonBuilder

class MultiTenantEmailPresenter(view: MultiTenantAppEmailView) : BasePresenter(view) {
    var mView = view
    val CHECK_EMAIL_CODE = 1076

    override fun onCreateChild(savedInstance: Bundle?) {
        setActionBarColor(Color.BLACK)
        setActionBarBackButtonColor(Color.BLACK)
    }

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onApiError(error: String) {
    }

    override fun onReadOnlyAccess() {
    }

    fun showMultipleCommunities(deviceId: String, email: String, communities: ArrayList<Community>) {
        val intent = Intent(mView.baseActivity, MultiTenantMultipleCommunitiesActivity::class.java)
        val gson = GsonBuilder().create()
        // The community list travels as a single Gson JSON string extra, next to the email and
        // device id extras.
        val communitiesJson = gson.toJson(communities)
        intent.putExtra("communities", communitiesJson)
        intent.putExtra("email", email)
        intent.putExtra("deviceId", deviceId)
        mView.baseActivity.startActivityForResult(intent, CHECK_EMAIL_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result, including a cancel, leaves this screen open so the user can try again.
        if (requestCode == CHECK_EMAIL_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    mView.baseActivity.setResult(Activity.RESULT_OK)
                    mView.baseActivity.finish()
                }
        }
    }

    fun goToCheckEmailActivity() {
        mView.baseActivity.startActivityForResult(Intent(mView.baseActivity, MultiTenantCheckEmailActivity::class.java), CHECK_EMAIL_CODE)
    }

    fun onLoginWithEmailLinkTextClicked() {
        mView.baseActivity.onBackPressed()
    }
}
