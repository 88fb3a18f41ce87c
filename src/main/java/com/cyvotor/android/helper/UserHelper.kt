/*
 * Resolves the session state kept in MyPreferences and runs logout and pre-login setup.
 * isUserLoggedIn checks whether stored credentials or a token exist. logoutUser chains
 * asynchronous calls: it may first disable the push token, then calls the server logout, and
 * finally runs logoutCompleted whether that call succeeds or fails. logoutCompleted calls
 * silentlyLogoutUser, which calls resetUserAndPassword, and then sends the user to a login screen.
 * processPreLoginSettings writes theme colors, feature flags and community data that the reset
 * methods later partly clear.
 */
package com.cyvotor.android.helper

import android.app.Activity
import android.content.Intent
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.PreLogin
import com.cyvotor.android.api.model.RegisterPushNotification
import com.cyvotor.android.login.SingleTenantLoginActivity
import com.cyvotor.android.push.DeleteTokenService

class UserHelper {

    companion object {
        /**
         * Returns true when both user name and password are stored, or when a security token is
         * stored. For example, name set, password null and token set gives true; name set,
         * password null and token null gives false.
         */
        fun isUserLoggedIn(): Boolean {
            return !((MyPreferences.getUserName() == null || MyPreferences.password == null) && MyPreferences
                    .getSecurityToken() == null)
        }

        /**
         * Always false, whatever is stored.
         */
        val isUserSessionSecured: Boolean
            get() = false

        /**
         * Returns at once while the network calls run asynchronously, so DeleteTokenService starts
         * before the logout calls finish.
         */
        fun logoutUser(activity: Activity) {
            // The server logout runs last on every push path. If it fails, the stack trace is
            // printed and logoutCompleted still runs, so stored credentials are cleared.
            val finalizeLogout = {
                QualeVioApi.run { QualeVioApi.endpoints.logout() }.subscribe({
                   logoutCompleted(activity)
                }, {
                    it.printStackTrace()
                    logoutCompleted(activity)
                })
            }

            // With a push token and push enabled, the server is first told to mark the token
            // disabled (the last argument is false). Success or failure both go on to the server
            // logout, so a push error does not block logging out.
            val token = MyPreferences.getPushToken()
            if (token != null && MyPreferences.isPushNotificationsEnabled) {
                val registerPushNotification = RegisterPushNotification(token, DateHelper.getTimeZone())
                QualeVioApi.run {
                    // The !! checks throw NullPointerException if token or timeZone is null on the
                    // request object.
                    QualeVioApi.endpoints.registerPushNotificationToken(registerPushNotification.type, registerPushNotification.token!! , registerPushNotification.timeZone!!, false)
                }.subscribe({
                    // The analytics event is logged only when disabling the token succeeds.
                    FCApp.analyticsManager?.logEvent(
                        EventDetails(EventName.PUSH_NOTIFICATION_REGISTRATION)
                            .withProperties(EventProperty.getPushNotificationEnabled(false))
                    )
                    finalizeLogout()
                }, {
                    finalizeLogout()
                })
            } else {
                finalizeLogout()
            }

            val deleteTokenIntent = Intent(activity, DeleteTokenService::class.java)
            activity.startService(deleteTokenIntent)


        }

        /**
         * Clears the local session without contacting the server and without needing an Activity.
         */
        fun silentlyLogoutUser() {
            resetUserAndPassword()
            MyPreferences.removeDynamicApiUrl()
            MyPreferences.removeDynamicApiLogo()
            // The dismiss-icon flag is reset for the current community before the next line clears
            // that community name; swapping the two lines would pass null as the community.
            MyPreferences.saveDismissIconDialog(null, MyPreferences.getMultitenantCommunity())
            MyPreferences.saveMultitenantCommunity(null)

            BusProvider.clearObjects()
            MyPreferences.saveLoggedOutFromNotification(false)
            // Cookies are cleared through a new PersistentCookieStore built on the application
            // context.
            val store = PersistentCookieStore(FCApp.getApplication())
            store.cookies.clear()
        }

        /**
         * Runs from both the success and the error callback of the server logout.
         */
        private fun logoutCompleted(activity: Activity) {
            silentlyLogoutUser()

            val intent = Intent()
            // The multi-tenant launcher is addressed by a class-name string, not by a class
            // reference.
            if (MyPreferences.isMultiTenant()) {
                intent.setClassName(activity, "com.qualevio.multitenant.LauncherActivity")
            } else {
                intent.setClass(activity, SingleTenantLoginActivity::class.java)
            }
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
            // The loggedOut extra is added before startActivity, so the launched login screen
            // receives it.
            intent.putExtra("loggedOut", true)
            activity.startActivity(intent)
        }

        /**
         * Removes the stored credentials and resets per-user flags, notification markers and
         * dialog state. The security token is both removed and saved as null.
         */
        fun resetUserAndPassword() {
            Logger.i("QualeVioApi", "resetting username and password")
            MyPreferences.removePassword()
            MyPreferences.removeUserName()
            MyPreferences.removeSecurityToken()
            MyPreferences.setPushCampaignEnabled(null)
            MyPreferences.saveSecurityToken(null)
            MyPreferences.setPushActivityEnabled(null)
            MyPreferences.saveLastNotification(null)
            MyPreferences.saveHandledNotification(null)
            MyPreferences.saveEnabledRewards(false)
            MyPreferences.setVerifiedSession(false)
            MyPreferences.setThemeColor(null)
            MyPreferences.saveHasShownRateAppDialog(false)
            MyPreferences.saveLastTimeShownAppFeedbackDialog(null);
        }

        /**
         * Null loginSettings still writes null theme and button colors but leaves the feature
         * flags unchanged. A non-null loginSettings with any null flag throws at its !!, and so
         * does a loggedinUser with a null isMember.
         */
        fun processPreLoginSettings(preLogin: PreLogin) {
            val loginSettings = preLogin.loginSettings

            val linkColor = loginSettings?.linkColor
            val textBoxColor = loginSettings?.buttonColor
            val lowerButtonColor = loginSettings?.buttonBackgroundColor
            MyPreferences.setThemeColor(linkColor)
            MyPreferences.setButtonFontColor(textBoxColor)
            MyPreferences.setButtonBackgroundColor(lowerButtonColor)
            preLogin.loggedinUser?.let { MyPreferences.saveUserId(it.id.toString()) }
            preLogin.loggedinUser?.let { MyPreferences.saveIsMember(it.isMember!!) }
            loginSettings?.let { MyPreferences.saveEnabledRewards(it.rewardsEnabled!!) } // TODO: can remove !!
            loginSettings?.let { MyPreferences.saveEnabledIssueTracking(it.issueTrackingEnabled!!) } // TODO: can remove !!

            //featureList
            loginSettings?.let { MyPreferences.savePointsHistoryEnabled(it.pointsHistoryEnabled!!) } // TODO: can remove !!
            loginSettings?.let { MyPreferences.saveRewardsHistoryEnabled(it.rewardsHistoryEnabled!!) } // TODO: can remove !!

            // pushNotificationsEnabled
            MyPreferences.savePushNotificationsEnabled(preLogin.pushNotificationsEnabled)

            val community = preLogin.community
            // When community is null, toString() stores the text "null" rather than a null value.
            MyPreferences.saveCommunityId(community?.id.toString())
            MyPreferences.saveMultitenantCommunity(preLogin.community?.name)
        }
    }
}
