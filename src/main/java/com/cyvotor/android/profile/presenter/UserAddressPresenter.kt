/*
 * Presenter for a shipping address screen: on creation it adds a Save action to the action bar,
 * loads the user's stored reward info from the API into the view, and logs an analytics event.
 * Save copies the view's fields into a RewardUserInfo, checks that the required fields are filled,
 * and sends them along with the stored multi-tenant email. The activity finishes only on a server
 * reply whose error flag is false. A failed check, an error reply or a failed request leaves the
 * screen open and re-enables Save.
 */
package com.cyvotor.android.profile.presenter

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.RewardUserInfo
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RewardUserInfoHelper
import com.cyvotor.android.helper.notNullOrEmpty
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.view.UserAddressView

class UserAddressPresenter(view: UserAddressView) : BasePresenter(view) {

    val TAG: String = UserAddressPresenter::class.java.simpleName
    var mView: UserAddressView = view

    override fun getActionBarTitle(): String {
        return mView.baseActivity.getString(R.string.add_shipping_address)
    }

    override fun onReadOnlyAccess() {
    }

    override fun onCreateChild(savedInstance: Bundle?) {
        val menu = mView.baseActivity.getString(R.string.save)
        setRightActionBarTitle(menu)
        // Save is turned off before anything else, and each path through saveUserAddress turns it
        // back on, whether the check fails, the server replies or the request fails.
        setRightActionBarTitleOnClickListener( View.OnClickListener {
            // disable the save button
            setEnableRightActionBarButton(false)

            // The fields are read when Save is tapped, so the saved values are whatever the user
            // has typed, including anything loadAddress filled in earlier.
            val rewardUserInfo = RewardUserInfo()
            rewardUserInfo.firstName = mView.firstName
            rewardUserInfo.lastName = mView.lastName
            rewardUserInfo.addressLine1 = mView.addressLine1
            rewardUserInfo.addressLine2 = mView.addressLine2
            rewardUserInfo.city = mView.city
            rewardUserInfo.state = mView.state
            rewardUserInfo.zip = mView.zip

            saveUserAddress(rewardUserInfo)
        })

        // load the existed data
        loadAddress()

        // log the event
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.UPDATE_SHIPPING_VIEW))
    }

    /**
     * The form stays hidden behind the progress bar until the request finishes. Both callbacks
     * swap them back, so after a failed load the form still appears, just unfilled.
     */
    private fun loadAddress() {
        mView.setShowAddressLayout(false)
        mView.setShowProgressBar(true)

        QualeVioApi.run { QualeVioApi.endpoints.getRewardUserInfo() }
            .subscribe({

                Logger.i(TAG, String.format("RewardUserInfo: %s", RewardUserInfoHelper.isAddressSet(it.data!!)))

                // Each field is copied only when notNullOrEmpty runs its block, so a null or empty
                // server value leaves that view field unchanged.
                it.data!!.firstName.notNullOrEmpty {
                    mView.firstName = it.data!!.firstName!!
                }
                it.data!!.lastName.notNullOrEmpty {
                    mView.lastName = it.data!!.lastName!!
                }
                it.data!!.addressLine1.notNullOrEmpty {
                    mView.setAddress1(it.data!!.addressLine1!!)
                }
                it.data!!.addressLine2.notNullOrEmpty {
                    mView.setAddress2(it.data!!.addressLine2!!)
                }
                it.data!!.city.notNullOrEmpty {
                    mView.city = it.data!!.city!!
                }
                it.data!!.state.notNullOrEmpty {
                    mView.state = it.data!!.state!!
                }
                it.data!!.zip.notNullOrEmpty {
                    mView.setZipCode(it.data!!.zip!!)
                }

                mView.setShowAddressLayout(true)
                mView.setShowProgressBar(false)
            }, {
                it.printStackTrace()
                mView.setShowAddressLayout(true)
                mView.setShowProgressBar(false)
            })
    }

    /**
     * Check entries are valid otherwise alert them a message
     * @return if the entries are valid
     */
    private fun entriesAreValid() : Boolean {
        val valid = (mView.addressLine1.trim().isNotEmpty() &&
                mView.city.trim().isNotEmpty() &&
                mView.state.trim().isNotEmpty() &&
                mView.firstName.trim().isNotEmpty() &&
                mView.lastName.trim().isNotEmpty() &&
                mView.zip.trim().isNotEmpty())

        // if not valid show a error message
        if(!valid) {
            Toast.makeText(mView.baseActivity,
                mView.baseActivity.getString(R.string.shipping_address_entries_empty),
                Toast.LENGTH_LONG
            ).show()
        }

        return valid
    }

    private fun saveUserAddress(rewardUserInfo: RewardUserInfo) {

        // When the check fails, the toast from entriesAreValid is the only feedback, and the else
        // branch re-enables Save.
        if(entriesAreValid()) {
            // show a saving toast
            Toast.makeText(mView.baseActivity, "Saving...", Toast.LENGTH_LONG).show()

            // The email comes from MyPreferences, not from the view, so it is never edited on this
            // screen.
            QualeVioApi
                .endpoints.saveRewardUserInfo(
                MyPreferences.multiTenantEmail,
                rewardUserInfo.firstName,
                rewardUserInfo.lastName,
                rewardUserInfo.addressLine1,
                rewardUserInfo.addressLine2,
                rewardUserInfo.city,
                rewardUserInfo.state,
                rewardUserInfo.zip
            )
                .subscribe({
                    Logger.i(TAG, String.format("UserInfo: %s", it?.data?.state))

                    // If error is true, the screen stays open and only the log line records the
                    // reply.
                    if (!it.error) {
                        mView.baseActivity.finish()
                    }

                    // enable the save button
                    setEnableRightActionBarButton(true)
                }, {
                    it.printStackTrace()
                    // The endpoint is not observed on the main thread, so the view work is posted
                    // there.
                    mView.baseActivity.runOnUiThread {
                        // enable the save button
                        setEnableRightActionBarButton(true)
                        Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
                    }
                })
        } else {
            // enable the save button
            setEnableRightActionBarButton(true)
        }
    }

    override fun onApiError(error: String) {
    }
}
