/*
 * Backs the screen where a user picks one of several communities to sign in to. onCreateChild
 * reads a communities JSON string, device id, email and username from the bundle, sorts the
 * communities and hands them to the view. When a PostLoginCommunitiesEvent reaches
 * postLoginCommunities, it stores the chosen community's logo URL, refreshes the API endpoints,
 * logs analytics and starts the password login activity for a result. onActivityResult then closes
 * this screen with RESULT_OK once a recognised child screen reports success.
 */
package com.cyvotor.android.home.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.PostLoginCommunitiesEvent
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.view.SelectFromCommunitiesView
import com.cyvotor.android.login.LoginType
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.cyvotor.android.login.presenter.LoginPresenter
import com.cyvotor.android.login.presenter.MultiTenantMultipleCommunitiesPresenter

class SelectFromCommunitiesPresenter(view: SelectFromCommunitiesView): BasePresenter(view) {

    var mView: SelectFromCommunitiesView = view
    companion object {
        /**
         * Lives in the companion object, so every instance of this presenter shares it; each
         * onCreateChild overwrites it, with null when the bundle lacks the key.
         */
        var username: String? = null
        val MULTIPLE_COMMUNITIES_CODE = 67
    }

     var communities: List<Community>? = null
     var email: String? = null
     var deviceId: String? = null



    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onCreateChild(savedInstance: Bundle?) {
        // This local JSON string shadows the communities property, which is only assigned once the
        // string is parsed and sorted.
        val communities = savedInstance?.getString("communities")

        setActionBarColor(Color.WHITE)
        setActionBarBackButtonColor(Color.DKGRAY)

        deviceId = savedInstance?.getString("deviceId")
        email = savedInstance?.getString("email")
        // Sets the shared companion value, which launchMultiTenantPasswordActivity later forwards
        // to the login screen.
        username = savedInstance?.getString("username")

        if (communities != null) {
            // active communities first, then by name
            this.communities = JsonHelper.getCommunitiesFromJson(communities)?.sortedWith(Comparator
            { first, second ->
                when {
                    // Active communities sort ahead of inactive ones, so active "Zeta" comes
                    // before inactive "Alpha".
                    first.active == true && second.active != true -> -1
                    second.active == true && first.active != true -> 1
                    // When both are active or both are not, names decide and a null name counts as
                    // "", so a community with no name sorts ahead of "Alpha".
                    first.name != null || second.name != null -> (first.name ?: "").compareTo(second.name ?: "")
                    else -> 0
                }
            })
            mView.setCommunities(this.communities!!)
        }
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.MULTIPLE_COMMUNITIES_VIEW))
    }

    fun fetchLogo(commmunityId: Int) {
        // Builds the logo URL from the community id as a string and saves it in preferences.
        val logoUrl = ConfigHelper.getDynamicLogoUrl(commmunityId.toString())
        MyPreferences.saveDynamicLogoUrl(logoUrl)
    }

    fun launchMultiTenantPasswordActivity(community: Community?) {
        val intent = Intent(mView.baseActivity, MultiTenantPasswordLoginAppActivity::class.java)
        intent.putExtra("username", username)
        // The community travels as a JSON string, and the login type as the enum's name.
        intent.putExtra("community", JsonHelper.convertToString(community))
        intent.putExtra("loginType", LoginType.SELECT_COMMUNITY_TO_SWITCH.toString())
        // Uses the SELECT_COMMUNITY_TO_SWITCH request code, which onActivityResult accepts as a
        // success signal.
        mView.baseActivity.startActivityForResult(intent,
            MultiTenantMultipleCommunitiesPresenter.SELECT_COMMUNITY_TO_SWITCH)
    }

    fun postLoginCommunities(event: PostLoginCommunitiesEvent) {
        val selectedCommunity = event.community
        val id = selectedCommunity?.id
        val name = selectedCommunity?.name

        Logger.i("SelectFromCommunities", "postLoginCommunities: id: $id, name: $name")

        // Runs before the endpoints are updated and is skipped when the community or its id is
        // null.
        selectedCommunity?.id?.let { fetchLogo(it) }

        // now update the endpoints
        QualeVioApi.updateQualeVioEndpoints()
        // Super properties are recomputed before the load event below is logged, so that event
        // carries them.
        FCApp.analyticsManager?.setSuperProperties(EventProperty.getSuperProperties())
        FCApp.analyticsManager?.logEvent(
            EventDetails(EventName.LOADED_PRE_LOGIN_COMMUNITIES)
                .withProperties(EventProperty.getLoadedCommunitiesProperties(event.numberOfCommunities)))
        launchMultiTenantPasswordActivity(selectedCommunity)
    }

    /**
     * Read-only access and API errors are ignored on this screen.
     */
    override fun onReadOnlyAccess() { }

    override fun onApiError(error: String) { }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any of these three request codes returning RESULT_OK passes success on to this
        // activity's caller and closes it; other codes or results leave the screen open.
        if ((requestCode == MultiTenantMultipleCommunitiesPresenter.MULTIPLE_COMMUNITIES_CODE ||
            requestCode == LoginPresenter.CHECK_EMAIL_CODE ||
                    requestCode == MultiTenantMultipleCommunitiesPresenter.SELECT_COMMUNITY_TO_SWITCH)
            && resultCode == Activity.RESULT_OK) {
            mView.baseActivity.setResult(Activity.RESULT_OK)
            mView.baseActivity.finish()
        }

    }
}
