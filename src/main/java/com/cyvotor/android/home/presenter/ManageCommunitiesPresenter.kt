/*
 * Manages the screen that lists the user's linked communities and the flows that start from it.
 * Communities are read from saved preferences, sorted, and handed to the view. Tapping a community
 * offers to switch to it or unlink it. Adding a community disables the right action-bar button,
 * and `onFinishedAddingNewCommunity` reloads the list. When a community is chosen after login,
 * `postLoginCommunities` stores its logo URL, refreshes API endpoints, logs analytics and opens
 * the password login screen. That screen's result is passed back to `onActivityResult`, which
 * closes this activity with RESULT_OK.
 */
package com.cyvotor.android.home.presenter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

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
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.home.view.ManageCommunitiesView
import com.cyvotor.android.library.R
import com.cyvotor.android.login.LoginType
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.cyvotor.android.login.presenter.LoginPresenter
import com.cyvotor.android.login.presenter.MultiTenantMultipleCommunitiesPresenter

class ManageCommunitiesPresenter (view: ManageCommunitiesView) : BasePresenter(view) {

    // region Variables
    var mView = view
    var communities: ArrayList<Community>? = null
    var email: String? = null
    var deviceId: String? = null

    // endregion

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onApiError(error: String) {
    }

    /**
     * Two analytics view events are logged, one before the community list is loaded and one after.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        setActionBarColor(Color.WHITE)
        setActionBarBackButtonColor(Color.DKGRAY)

        FCApp.analyticsManager?.logEvent(EventDetails(EventName.MANAGE_COMMUNITIES_VIEW))

        val title = mView.baseActivity.getString(R.string.add_new)
        setRightActionBarTitle(title)
        setRightActionBarTitleOnClickListener {
            // The button turns itself off before starting the add flow, so repeated taps cannot
            // start the flow twice while it is open.
            setEnableRightActionBarButton(false)
            mView.baseActivity.onAddCommunityClicked()
        }
        loadCommunities()

        FCApp.analyticsManager?.logEvent(EventDetails(EventName.MULTI_COMMUNITY_SETTINGS_VIEW))
    }


    override fun onReadOnlyAccess() {}

    // region View Interactions
    // User taps community
    fun onCommunitySelected(community: Community) {
        // Builds a two-option chooser; the dialog is dismissed after either option is acted on.
        val builder = AlertDialog.Builder(mView.baseActivity, android.R.style.Theme_Material_Light_Dialog)

        val stringArray = ArrayList<String>()
        stringArray.add(mView.baseActivity.getString(R.string.set_community_current))
        stringArray.add(mView.baseActivity.getString(R.string.unlink_this_community_from_this_app))

        val arrayAdapter = ArrayAdapter<String>(mView.baseActivity, R.layout.dark_text_view, stringArray)
        builder.setTitle(community.name)

        // The row at index 0 starts checked. Index 0 switches to the community, and any other
        // index unlinks it, passing the view's adapter so the list can be updated.
        builder.setSingleChoiceItems(arrayAdapter, 0, fun(di: DialogInterface, which: Int) {
            if (which == 0) {
                mView.baseActivity.switchToCommunity(community)
                di.dismiss()
            } else {

                mView.baseActivity.removeLinkedCommunity(community, mView.getAdapter())
                di.dismiss()

            }
        })

        builder.setNegativeButton(mView.baseActivity.getString(R.string.cancel), fun(di: DialogInterface, _: Int) {

            di.dismiss()
        })

        builder.show()
    }

    fun loadCommunities() {

        // If nothing is saved, the result is null and the view is left unchanged. For example,
        // active "Zoo" and "apple" sort as Zoo then apple, because 'Z' (90) is below 'a' (97), and
        // both come before an inactive "Alpha".
        val savedCommunities = MyPreferences.savedCommunities
        // Active communities first, then by name
        val sortedCommunities = savedCommunities?.sortedWith(kotlin.Comparator { o1, o2 ->
            if (o1.active == true && o2.active != true) {
                -1
            } else if (o2.active == true && o1.active != true) {
                1
            } else {
                // Within the same active group, names use case-sensitive String.compareTo. A
                // missing name on either side compares as "".
                if (o1.name != null)
                    o1.name!!.compareTo(o2.name ?: "")
                else
                    "".compareTo(o2.name ?: "")
            }
        })
        sortedCommunities?.let {
            // The sorted List is copied into a new ArrayList because the view takes that type.
            mView.setCommunities(ArrayList(sortedCommunities))
        }
    }

    fun fetchLogo(commmunityId: Int) {
        // This only builds the logo URL from the numeric id and stores it in preferences; nothing
        // is downloaded here.
        val url = ConfigHelper.getDynamicLogoUrl(commmunityId.toString())
        MyPreferences.saveDynamicLogoUrl(url)
    }

    fun onFinishedAddingNewCommunity() {
        // The adapter is emptied first so the reload replaces the old rows rather than adding to
        // them.
        mView.clearAdapter()
        loadCommunities()
    }

    fun launchMultiTenantPasswordActivity(community: Community?) {
            val intent = Intent(mView.baseActivity, MultiTenantPasswordLoginAppActivity::class.java)
            // `username` comes from the companion object, so its value is shared by every instance
            // of this presenter.
            intent.putExtra("username", username)
            // The community is passed as a JSON string, and the request code tells
            // `onActivityResult` which flow returned.
            intent.putExtra("community", JsonHelper.convertToString(community))
            intent.putExtra("loginType", LoginType.SELECT_COMMUNITY_TO_SWITCH.toString())
            mView.baseActivity.startActivityForResult(intent, MultiTenantMultipleCommunitiesPresenter.SELECT_COMMUNITY_TO_SWITCH)

    }

    // endregion

    // region Event Bus
    fun postLoginCommunities(event: PostLoginCommunitiesEvent) {
        val community = event.community
        Logger.i("SelectFromCommunities", "postLoginCommunities: id: ${community?.id}, name: ${community?.name}")
        // Steps run in a fixed order: store the logo URL (only when the id is non-null), update
        // endpoints, set analytics super properties, log the event, then open the login screen.
        // The community may be null and is still passed on.
        community?.id?.let { fetchLogo(it) }

        QualeVioApi.updateQualeVioEndpoints()

        FCApp.analyticsManager?.setSuperProperties(EventProperty.getSuperProperties())
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.LOADED_PRE_LOGIN_COMMUNITIES)
                .withProperties(EventProperty.getLoadedCommunitiesProperties(event.numberOfCommunities)))

        launchMultiTenantPasswordActivity(community)
    }
    // endregion

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from three request codes count here, and only with RESULT_OK. Any other code or
        // result is ignored and the screen stays open.
        if ((requestCode == MultiTenantMultipleCommunitiesPresenter.MULTIPLE_COMMUNITIES_CODE ||
                        requestCode == LoginPresenter.CHECK_EMAIL_CODE ||
                        requestCode == MultiTenantMultipleCommunitiesPresenter.SELECT_COMMUNITY_TO_SWITCH)
                && resultCode == Activity.RESULT_OK) {
            mView.baseActivity.setResult(Activity.RESULT_OK)
            mView.baseActivity.finish()
        }
    }

    companion object {
        fun showCommunityInactiveDialog(activity: Activity, community: Community) {
            val context = activity
            // The layout is inflated with no parent because the dialog supplies its own container
            // through setView.
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_community_inactive, null)
            val messageView = view.findViewById<TextView>(R.id.message)

            val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog)
            val message = SpannableString(activity.getString(R.string.inactive_community_dialog_message))

            // Makes web addresses, emails, phone numbers and map addresses clickable links
            Linkify.addLinks(message, Linkify.ALL)

            messageView.text = message
            // Cancelable is false, so back or outside taps do not close the dialog; the user must
            // pick Cancel or More details.
            val dialog = builder.setTitle(activity.getString(R.string.inactive_community_dialog_title))
                    .setCancelable(false)
                    .setView(view)
                    .setNegativeButton(activity.getString(R.string.cancel), fun(di: DialogInterface, _: Int) {
                        di.dismiss()
                    })
                    .setPositiveButton(activity.getString(R.string.more_details), fun(_: DialogInterface, _: Int) {
                        WebViewHelper.showLightWebsite(activity, community.webUrl)
                    }).create()
            // Linkify only adds link spans. Without this movement method, taps on those spans in
            // the TextView would do nothing.
            messageView.movementMethod = LinkMovementMethod.getInstance()
            dialog.show()
        }

        var username: String? = null
    }
}
