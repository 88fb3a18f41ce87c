package com.cyvotor.android.login.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.login.MultiTenantCheckEmailActivity
import com.cyvotor.android.login.view.MultiTenantMultipleCommunitiesView

/**
 * Presenter for choosing among the communities linked to an email
 */
class MultiTenantMultipleCommunitiesPresenter (view: MultiTenantMultipleCommunitiesView) : BasePresenter(view) {

    companion object {
        /**
         * Held in the companion object, so it is shared by all instances and outlives this
         * presenter; each onCreateChild overwrites it, with null if the bundle lacks "username".
         */
        var username: String? = null

        val MULTIPLE_COMMUNITIES_CODE = 67
        val SELECT_COMMUNITY_TO_SWITCH = 84
    }

    var mView = view

    // Available Communities for the active email used
    var communities: List<Community>? = null

    // Current information
    var email: String? = null
    var deviceId: String? = null

    var isSendingEmail = false

    override fun onReadOnlyAccess() {}

    override fun onCreateChild(savedInstance: Bundle?) {
        // A null bundle leaves communities, email, deviceId and username all null, and the list is
        // never passed to the view.
        val communitiesString = savedInstance?.getString("communities")

        setActionBarColor(Color.WHITE)
        setActionBarBackButtonColor(Color.DKGRAY)

        deviceId = savedInstance?.getString("deviceId")
        email = savedInstance?.getString("email")
        username = savedInstance?.getString("username")

        // Setup view with the list of communities, active ones first, then by name
        communitiesString?.let {
            communities = JsonHelper.getCommunitiesFromJson(it)
            // Active communities come first, then by name. A null name is compared as "", so
            // named ones sort after unnamed ones.
            communities = communities?.sortedWith(Comparator { community1, community2 ->

                return@Comparator if (community1.active == true && community2.active != true)
                    -1
                else if (community2.active == true && community1.active != true)
                    1
                else
                    (community1.name ?: "").compareTo(community2.name ?: "")
            })

            mView.setCommunities(communities!!.toMutableList())
        }

        // Analytics
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.MULTIPLE_COMMUNITIES_VIEW))
    }

    /**
     * Launch the activity for checking the email again
     */
    fun launchCheckEmailActivity() {
        val intent = Intent(mView.baseActivity, MultiTenantCheckEmailActivity::class.java)
        mView.baseActivity.startActivityForResult(intent, MULTIPLE_COMMUNITIES_CODE)
    }

    /**
     * Whether a username was provided, meaning the password activity is to be launched
     */
    fun isLaunchingPasswordActivity() = username != null

    /**
     * Handles incoming activity result and closes with a success result if it succeeded
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All three request codes end this screen the same way. Any result other than RESULT_OK
        // keeps it open so another community can be picked.
        if (requestCode == MULTIPLE_COMMUNITIES_CODE || requestCode == LoginPresenter.CHECK_EMAIL_CODE
            || requestCode == SELECT_COMMUNITY_TO_SWITCH) {
            if (resultCode == Activity.RESULT_OK) {
                // The result is set before finish so the calling activity receives RESULT_OK.
                mView.baseActivity.setResult(Activity.RESULT_OK)
                mView.baseActivity.finish()
            }
        }
    }

    override fun getActionBarTitle(): String? = null

    override fun onApiError(error: String) {
    }
}
