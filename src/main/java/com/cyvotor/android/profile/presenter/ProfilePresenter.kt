/*
 * Drives the profile screen. onCreate sets the title and theme colour, then loadProfile requests
 * the user account and fills the name, avatar and email into mView. The loading indicator stays up
 * and the profile layout stays hidden until that request succeeds. The remaining methods launch
 * the activity list, account settings in edit mode, and settings for a result under SETTINGS_CODE.
 */
package com.cyvotor.android.profile.presenter

import android.content.Intent
import android.graphics.Color
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.AccountSettingsBean
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Author
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.AccountSettingsActivity
import com.cyvotor.android.profile.MyActivityFragment
import com.cyvotor.android.profile.SettingsActivity
import com.cyvotor.android.profile.view.ProfileView
import rx.Observable

class ProfilePresenter(var mView: ProfileView) {

    var showProfileQuestions: Boolean? = null

    fun onCreate() {
        var title: String = mView.fragmentActivity.getString(R.string.me)
        mView.setTextTitle(title)
        // themeColor must be a colour string that Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        mView.setTextColor(Color.parseColor(MyPreferences.themeColor))
        loadProfile()
    }

    fun goToMyActivity() {
        val intent = Intent(mView.fragmentActivity, MyActivityFragment::class.java)
        mView.fragmentActivity.startActivity(intent)
    }

    /**
     * username and email must be non-null, because the !! operator throws NullPointerException
     * otherwise. The avatar is set only when present, so a missing avatar leaves whatever image
     * the view already shows.
     */
    fun updateProfileInfo(user: Author) {
        val title: String? = user.username
        mView.setName(title!!)

        if (user.avatar != null) {
            val imageURL: String? = user.avatar
            mView.setImageProfile(imageURL!!)
        }

        val email: String? = user.email
        mView.setEmail(email!!)
    }

    fun loadProfile() {
        mView.setShowLoading(true)
        mView.setShowProfileLayout(false)
        val observable: Observable<ApiResponse<AccountSettingsBean>> =
                QualeVioApi.run { QualeVioApi.endpoints.getUserAccount() }
        observable.subscribe({ response ->
            // Update Profile Information
            val user = response.data?.user
            // On error the stack trace is printed and the spinner is hidden; the profile
            // layout stays hidden.
            updateProfileInfo(user!!)
            // The layout is revealed only after updateProfileInfo has filled every field without
            // throwing.
            mView.setShowLoading(false)
            mView.setShowProfileLayout(true)
        }) { e ->
            e.printStackTrace()
            mView.setShowLoading(false)
        }
    }

    fun onEditProfileButtonClicked() {
        val intent: Intent = Intent(mView.fragmentActivity, AccountSettingsActivity::class.java)
        // Any non-null value, including false, adds the extra as true.
        if (showProfileQuestions != null) {
            intent.putExtra("showEditProfileQuestions", true)
        }
        // Account settings is always opened in edit mode from here.
        intent.putExtra("isInEditProfileMode", true)
        mView.fragmentActivity.startActivity(intent)
    }

    fun onSettingsClicked() {
        val intent: Intent = Intent(mView.fragmentActivity, SettingsActivity::class.java)
        // The settings result comes back to fragmentActivity's onActivityResult tagged with
        // SETTINGS_CODE.
        mView.fragmentActivity.startActivityForResult(intent, SETTINGS_CODE)
    }

    companion object {
        var SETTINGS_CODE: Int = 834
    }

}
