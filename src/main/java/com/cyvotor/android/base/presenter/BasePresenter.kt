/*
 * Shared presenter logic for activities built on the common toolbar. onCreate takes its state from
 * the saved bundle or the launch intent, decodes any pending push notification, and binds and
 * themes the toolbar views. It then hands control to the subclass through onCreateChild and the
 * title. After that it sends logged-out users to login unless the screen belongs to the login
 * flow, applies read-only mode, and logs an analytics event for local-push launches. The toolbar
 * fields are lateinit and set in onCreate, so the setters below work only after it has run.
 */
package com.cyvotor.android.base.presenter

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.AnalyticsManager
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.model.PushNotification
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.login.ForgotPasswordActivity
import com.cyvotor.android.login.IntroSlidesActivity
import com.cyvotor.android.login.MultiTenantCheckEmailActivity
import com.cyvotor.android.login.MultiTenantEmailActivity
import com.cyvotor.android.login.MultiTenantForgotPasswordActivity
import com.cyvotor.android.login.MultiTenantLoginIntroActivity
import com.cyvotor.android.login.MultiTenantMultipleCommunitiesActivity
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.cyvotor.android.login.MultiTenantUsernameLoginAppActivity
import com.cyvotor.android.login.SingleTenantLoginActivity
import com.cyvotor.android.push.PushNotificationHelper
import com.google.gson.GsonBuilder

abstract class BasePresenter(view: BaseView) {

    /**
     * The host view, whose baseActivity carries every toolbar lookup and navigation call.
     */
    private var mBaseView: BaseView = view

    /**
     * Set in onCreate when the bundle carries a JSON payload under "push", and null otherwise.
     */
    private var pushNotification: PushNotification? = null

    var isReadOnly: Boolean = false

    private var savedInstance: Bundle? = null

    /**
     * Nullable because it is read through a bundle that may be null. Only a true value triggers
     * the analytics event.
     */
    private var comingFromLocalPush: Boolean? = false

    /**
     * These toolbar views are lateinit, so touching them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var toolbar: Toolbar

    lateinit var titleTextView: TextView

    lateinit var rightTextView: TextView

    lateinit var rightImage: ImageView

    val BASE_TAG = "BasePresenter"

    /**
     * Called from onCreate with the bundle stored there, and again from onReconnected.
     */
    abstract fun onCreateChild(savedInstance: Bundle?)

    abstract fun getActionBarTitle(): String?

    abstract fun onApiError(error: String)

    /**
     * Called from onCreate when stored preferences mark the user read-only, and only after the
     * login check has passed.
     */
    abstract fun onReadOnlyAccess()

    fun getSavedInstance(): Bundle? {
        return savedInstance
    }
    fun setSavedInstance(savedInstanceStat: Bundle?) {
        this.savedInstance = savedInstanceStat
    }

    /**
     * Returns false when the user was sent to login and true otherwise. Subclass setup and the
     * title have already run in both cases, but read-only and analytics handling run only on true.
     */
    open fun onCreate(savedInstance: Bundle?): Boolean {
        Logger.i(BASE_TAG, "onCreate")
        // A fresh launch has no saved state, so the intent extras serve as the bundle. Both may be
        // null, which leaves the push and local-push values unset.
        this.savedInstance = if (savedInstance != null) {
            savedInstance
        } else {
            // We didnt save anything so we will get the info from intent.
            mBaseView.baseActivity.intent.extras
        }

        this.comingFromLocalPush = this.savedInstance?.getBoolean("localPush", false)
        Log.i("PeriodicWorker", "comingFromLocalPush: " + this.comingFromLocalPush)
        // The push payload is a JSON string decoded with Gson into PushNotification.
        val push = this.savedInstance?.getString("push")
        if (push != null) {
            val gson = GsonBuilder().create()
            pushNotification = gson.fromJson(push, PushNotification::class.java)
        }

        // These ids must exist in the activity layout, because the casts throw if findViewById
        // returns null or another type.
        this.toolbar = this.mBaseView.baseActivity.findViewById(R.id.toolbar) as Toolbar
        this.titleTextView = this.mBaseView.baseActivity.findViewById(R.id.toolbarTitleText) as TextView
        this.rightTextView = this.mBaseView.baseActivity.findViewById(R.id.toolbarRightText) as TextView
        this.rightImage = this.mBaseView.baseActivity.findViewById(R.id.toolbarRightImage) as ImageView

        this.mBaseView.baseActivity.setSupportActionBar(this.toolbar)

        this.mBaseView.baseActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.mBaseView.baseActivity.supportActionBar?.setDisplayShowTitleEnabled(false)

        // Color.parseColor must accept the theme color string, or it throws
        // IllegalArgumentException.
        setActionBarBackButtonColor(Color.parseColor(MyPreferences.getThemeColor()))
        setActionBarTitleColor(Color.parseColor(MyPreferences.getThemeColor()))

        // Runs before the login check, so subclasses set up even when the user is about to be sent
        // to login.
        onCreateChild(this.savedInstance)

        // Need to set the Action bar title
        getActionBarTitle()?.let { title -> setActionBarTitle(title) }

        // True means login was started, so the rest of the setup is skipped.
        if (checkIfUserIsLogged()) {
            return false
        }
        this.isReadOnly = MyPreferences.getReadOnly()
        if (this.isReadOnly) {
            onReadOnlyAccess()
        }

        // If user is coming from localPush
        if (this.comingFromLocalPush == true) {
            val analyticsManager: AnalyticsManager? = FCApp.getAnalyticsManager()
            val event = EventDetails(EventName.LOCAL_PUSH_NOTIFICATION_OPENED)
            analyticsManager?.logEvent(event)
        }
        return true
    }

    /**
     * Activities of the login flow, where a user who is not logged in is allowed to stay.
     */
    private fun isLoginScreen(): Boolean {
        return mBaseView.baseActivity is MultiTenantLoginIntroActivity || mBaseView.baseActivity is IntroSlidesActivity ||
                mBaseView.baseActivity is MultiTenantEmailActivity || mBaseView.baseActivity is MultiTenantCheckEmailActivity
                || mBaseView.baseActivity is MultiTenantPasswordLoginAppActivity || mBaseView.baseActivity is MultiTenantForgotPasswordActivity
                || mBaseView.baseActivity is MultiTenantUsernameLoginAppActivity || mBaseView.baseActivity is MultiTenantMultipleCommunitiesActivity
                || mBaseView.baseActivity is ForgotPasswordActivity || mBaseView.baseActivity is SingleTenantLoginActivity
    }
    /**
     * Returns true only when the user is logged out and not on a login screen; then login opens
     * and any pending push is marked as not handled. Otherwise a pending push goes to
     * PushNotificationHelper only while its isNotificationHandled flag is false.
     */
    private fun checkIfUserIsLogged(): Boolean {
        Logger.i(BASE_TAG, "checkIfUserIsLogged " + this.pushNotification)
        if (!UserHelper.isUserLoggedIn() && !isLoginScreen()) {
            mBaseView.baseActivity.login()
            pushNotification?.let { notification -> PushNotificationHelper.didNotHandleNotification(notification) }
            return true
        } else {
            if (this.pushNotification != null) {
                if (!PushNotificationHelper.isNotificationHandled) {
                    pushNotification?.let { notification -> PushNotificationHelper.handledNotification(mBaseView.baseActivity, notification) }
                }
            }
        }
        return false
    }

    fun setActionBarBackButtonColor(color: Int) {
        // Tints the appcompat back arrow with the given color and sets it as the home indicator.
        // Nothing changes if the drawable cannot be loaded.
        val upArrow: Drawable? = ContextCompat.getDrawable(mBaseView.baseActivity, R.drawable.abc_ic_ab_back_material)
        if (upArrow != null) {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            this.mBaseView.baseActivity.supportActionBar?.setHomeAsUpIndicator(upArrow)
        }
    }

    /**
     * Hides the toolbar found in onCreate and keeps the given one, so later colour and visibility
     * calls act on the new toolbar.
     */
    fun setupActionBar(toolbar: Toolbar) {
        this.toolbar.visibility = View.GONE
        this.toolbar = toolbar
    }

    /**
     * Later title text and title colour calls go to this view, while the right text view stays as
     * found in onCreate.
     */
    fun setupActionBarTitleText(text: TextView) {
        this.titleTextView = text
    }

    fun setRightActionBarTitle(title: String) {
        this.rightTextView.text = title
    }

    fun setShowRightActionBarTitle(show: Boolean) {
        this.rightTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setActionBarTitleColor(color: Int) {
        this.titleTextView.setTextColor(color)
        this.rightTextView.setTextColor(color)
    }

    fun setRightActionBarTitleOnClickListener(listener: View.OnClickListener) {
        this.rightTextView.setOnClickListener(listener)
    }
    fun setEnableRightActionBarButton(enable: Boolean) {
        this.rightTextView.isEnabled = enable
    }

    fun setRightActionBarAlpha(alpha: Float) {
        this.rightTextView.alpha = alpha
    }

    fun setActionBarTitle(title: String) {
        this.titleTextView.text = title
    }

    fun setActionBarColor(color: Int) {
        this.toolbar.setBackgroundColor(color)
    }

    /**
     * Updates the activity's action bar state and the toolbar's own visibility together.
     */
    fun setShowActionBar(show: Boolean) {
        this.mBaseView.baseActivity.setShowActionBar(show)
        this.toolbar.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setShowActionBarBackButton(show: Boolean) {
        this.mBaseView.baseActivity.supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

    /**
     * Re-runs only the subclass setup with the stored bundle. Toolbar binding and the login check
     * are not repeated.
     */
    fun onReconnected() {
        onCreateChild(this.savedInstance)
    }

    /**
     * Hands back navigation to the activity's own back handling.
     */
    fun onBackClicked() {
        this.mBaseView.baseActivity.onBackPressed()
    }
}
