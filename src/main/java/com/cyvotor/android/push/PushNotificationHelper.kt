/*
 * Handles push notifications: it registers the messaging token with the server, copies the
 * server's push, SMS and email subscription settings into MyPreferences, reports delivery and open
 * events to the server and to analytics, and turns a PushNotification into the Intent for the
 * screen it targets. All members sit in a companion object and share state only through
 * MyPreferences. didNotHandleNotification stores a notification as JSON and sets the handled flag
 * to "false". handlePostLoginNotification later reads that JSON back, launches its intent, clears
 * the stored copy and sets the flag to "true". A successful token registration also updates the
 * timezone and then fetches the settings.
 */
package com.cyvotor.android.push

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.NotificationType
import com.cyvotor.android.api.model.PushCampaignType
import com.cyvotor.android.api.model.PushNotification
import com.cyvotor.android.api.model.PushSettings
import com.cyvotor.android.api.model.PushType
import com.cyvotor.android.api.model.RegisterPushNotification
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.CustomPicasso
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder
import com.squareup.picasso.Callback
import java.io.Serializable
import rx.android.schedulers.AndroidSchedulers

/**
 * Has no instance state, so callers use only the companion members.
 */
class PushNotificationHelper {
    companion object {
        private const val TAG = "PushNotificationHelper"

        /**
         * Registers the token only when push is enabled in preferences, sending the current
         * timezone and whether the system allows this app's notifications. The timezone update
         * runs only when success is true, but fetchPushSettings and the analytics event run on
         * every response that arrives. Errors are only printed.
         */
        fun onTokenRefreshed(token: String) {
            // If push notifications are enabled, register the token with the server
            if (!MyPreferences.isPushNotificationsEnabled) return
            val registerPushNotification = RegisterPushNotification(token, DateHelper.getTimeZone())
            // FCApp.application must already be set, or the non-null assertion throws.
            val notificationManagerCompat =
                NotificationManagerCompat.from(FCApp.application!!)
            val isNotificationEnabled = notificationManagerCompat.areNotificationsEnabled()

            QualeVioApi.run {
                QualeVioApi.endpoints.registerPushNotificationToken(
                        registerPushNotification.type,
                        registerPushNotification.token!!,
                        registerPushNotification.timeZone!!, isNotificationEnabled)
            }
                    .subscribe(
                            { response: ApiResponse<Any> ->
                                Logger.i(TAG, "Called registerPushNotificationToken: {" + response.success + "}")
                                // success is a nullable Boolean, so null is treated the same as
                                // false here.
                                if (response.success != null && response.success!!) {
                                    updateNotificationsTimeZone()
                                }
                                // Runs whether or not success was true.
                                fetchPushSettings()
                                FCApp.analyticsManager?.logEvent(EventDetails(EventName.PUSH_NOTIFICATION_REGISTRATION)
                                        .withProperties(EventProperty.getPushNotificationEnabled(isNotificationEnabled)))
                            }
                    ) { obj: Throwable -> obj.printStackTrace() }
        }

        /**
         * Used to update the timezone for notifications
         */
        fun updateNotificationsTimeZone() {
            // Has no observeOn, unlike fetchPushSettings, and the empty success callback ignores
            // the response.
            QualeVioApi.run { QualeVioApi.endpoints.updateTimeZone(DateHelper.getTimeZone()) }
                    .subscribe({
                    }) {
                        obj: Throwable -> obj.printStackTrace()
                    }
        }

        /**
         * Builds the intent for the screen a push notification points to.
         * A notification for another community logs the user out and opens the launcher instead.
         */
        fun getNotificationIntent(context: Context, notification: PushNotification): Intent {
            // Branches are tried in order and the first match wins. For example, a logged-in
            // multi-tenant user whose current community is "7" gets the launcher intent for a
            // notification from community "12", even if it is a REWARDS campaign. The logout and
            // the saved flag happen while the intent is being built, so calling this method at all
            // causes them.
            val intent: Intent? = if (UserHelper.isUserLoggedIn() && isPushForDifferentCommunity(notification)) {
                val intentActivity = Intent()
                // Targets the launcher by a class-name string resolved in the package of context.
                intentActivity.setClassName(context, "com.qualevio.multitenant.LauncherActivity")
                intentActivity.putExtra("loggedOutFromNotification", true)
                UserHelper.silentlyLogoutUser()
                MyPreferences.saveLoggedOutFromNotification(true)
                intentActivity
            } else if (notification.campaignType != null && notification.campaignType === PushCampaignType.NEW_ACTIVITY) {
                val intentActivity = Intent(context, HomeActivity::class.java)
                intentActivity.putExtra("contentId", notification.contentId)
                intentActivity.putExtra("isModContent", false)
                // Also stores the content and community ids in preferences, besides putting
                // contentId on the intent.
                MyPreferences.saveActivityToLaunch(notification.contentId, notification.communityId)
                intentActivity
            } else if (notification.campaignType == PushCampaignType.REWARDS) {
                val intentActivity = Intent(context, HomeActivity::class.java)
                intentActivity.putExtra("tab", "rewards")
                intentActivity
            } else if (notification.campaignType == PushCampaignType.NOTIFICATION || notification.pushType == PushType.NOTIFICATION) {
                val notificationData = notification.notificationData
                if (notificationData!!.type == NotificationType.CONTENT_COMMENT || notificationData.type == NotificationType.CONTENT_COMMENT_LIKE) {
                    val commentIntent = Intent(context, OldCommentsActivity::class.java)
                    // Adds a parent id only when it is positive, so 0 or a negative value produces
                    // no parentCommentId extra. All comment extras are passed as strings.
                    if (notificationData.contentComment?.parentId != null && notificationData.contentComment?.parentId!! > 0) {
                        commentIntent.putExtra("parentCommentId", notificationData.contentComment!!.parentId.toString())
                    }
                    if (notificationData.contentComment?.id != null) {
                        commentIntent.putExtra("commentId", notificationData.contentComment!!.id.toString())
                    }
                    if (notification.contentId != null) {
                        commentIntent.putExtra("contentId", notification.contentId.toString())
                    }
                    // Runs after the notification-level contentId, so when both are set the
                    // contentId from notificationData overwrites it.
                    if (notificationData.contentId != null) {
                        commentIntent.putExtra("contentId", notificationData.contentId.toString())
                    }
                    if (notificationData.attachment != null) {
                        commentIntent.putExtra("attachmentId", notificationData.attachment?.id.toString())
                    }
                    commentIntent
                } else if (notificationData.type == NotificationType.UPLOADED_FILE_COMMENT ||
                        notificationData.type == NotificationType.UPLOADED_FILE_RATING ||
                        notificationData.type == NotificationType.UPLOADED_FILE_LIKE) {
                    val galleryIntent = Intent(context, GalleryActivity::class.java)
                    galleryIntent.putExtra("contentId", notificationData.attachment?.contentId)
                    // The cast lets the nullable id go through the Serializable overload of
                    // putExtra.
                    galleryIntent.putExtra("attachmentId", notificationData.attachment?.id as Serializable?)
                    galleryIntent.putExtra("position", 0)
                    galleryIntent.putExtra("galleryType", "User_Activity")
                    val prop = GsonBuilder().create()
                    // Sends the single attachment as a one-element JSON array, and position 0
                    // selects it.
                    galleryIntent.putExtra("attachments", prop.toJson(arrayListOf(notificationData.attachment)))
                    galleryIntent.putExtra("deepLink", true)
                    galleryIntent
                } else if (notificationData.type == NotificationType.CONTENT_LIKE) {
                    val homeIntent = Intent(context, HomeActivity::class.java)
                    homeIntent.putExtra("contentId", notificationData.contentId.toString())
                    // isModContent is true for any non-zero contentModuleId.
                    homeIntent.putExtra("isModContent", notificationData.contentModuleId != 0)
                    homeIntent.putExtra("deepLink", true)
                    homeIntent
                } else {
                    // Other notification types open the home screen with no extras.
                    Intent(context, HomeActivity::class.java)
                }
            } else {
                Intent(context, HomeActivity::class.java)
            }
            // The assertion holds because every branch yields an Intent. With CLEAR_TOP, if the
            // target activity is already in the task, the activities above it are removed.
            intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }

        /**
         * Reflects the system-level setting for this app, separate from the
         * isPushNotificationsEnabled preference checked in onTokenRefreshed.
         */
        fun isNotificationEnabled(): Boolean {
            val notificationManagerCompat = NotificationManagerCompat.from(FCApp.application!!)
            return notificationManagerCompat.areNotificationsEnabled()
        }

        /**
         * The "shown" flag is saved only when the user cancels the dialog or taps its button, not
         * when it appears, so the dialog can show again until one of those happens.
         */
        fun showPushNotificationDialog(activity: BaseActivity) {
            if (MyPreferences.hasShownPushNotificationDialog()) {
                return
            }
            showAlertDialog(activity)
        }

        /**
         * Used to fetch push notification settings on login and new push notification token
         */
        fun fetchPushSettings() {
            // Results are observed on the main thread before the preferences are written. Each of
            // the four flags is force-unwrapped and stored as the string "true" or "false".
            QualeVioApi.endpoints.getPushSettings()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ pushSettings: PushSettings ->
                        MyPreferences.setPushCampaignEnabled(pushSettings.campaignEnabled!!.toString())
                        MyPreferences.setPushActivityEnabled(pushSettings.notificationEnabled!!.toString())
                        MyPreferences.setSMSCampaignEnabled(pushSettings.smsCampaignEnabled!!.toString())
                        MyPreferences.setEmailCampaignEnabled(pushSettings.emailCampaignEnabled!!.toString())
                    }, { error: Throwable ->
                        error.printStackTrace()
                    })
        }

        /**
         * Returns true only in multi-tenant mode and only when the ids differ. The comparison is
         * case-sensitive, so "ABC" and "abc" count as different communities. A null notification
         * community equals only a null current id.
         */
        fun isPushForDifferentCommunity(notification: PushNotification): Boolean {
            val currentCommunityId = MyPreferences.getCommunityId()
            return MyPreferences.isMultiTenant() && !notification.communityId.equals(currentCommunityId, ignoreCase = false)
        }

        fun logPushNotificationReceived(notification: PushNotification) {
            // Notifications with campaign type NOTIFICATION skip everything below: the server
            // report, the analytics event and the handled-flag reset.
            if (notification.campaignType === PushCampaignType.NOTIFICATION) return

            Logger.i(TAG, "logPushNotificationReceived")
            QualeVioApi.run { QualeVioApi.endpoints.pushNotificationDelivered(notification.campaignId.toString()) }
                    .subscribe({ response: ApiResponse<Any> ->
                        Logger.i(TAG, "logPushNotificationReceived: " + response.success)
                    }, { error: Throwable ->
                        error.printStackTrace()
                    })
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.PUSH_NOTIFICATION_DELIVERED)
                    .withProperties(EventProperty.getPushNotificationProperties(notification)))
            // Resets the handled flag to "false" without storing the notification, unlike
            // didNotHandleNotification.
            MyPreferences.saveHandledNotification("false")
        }

        fun logPushNotificationOpened(notification: PushNotification) {
            // There is no campaign-type filter here, so opens are reported for every notification
            // type.
            QualeVioApi.run { QualeVioApi.endpoints.pushNotificationOpened(notification.campaignId.toString()) }
                    .subscribe({ response: ApiResponse<Any> ->
                        Logger.i(TAG, "logPushNotificationOpened: " + response.success)
                    }, { error: Throwable ->
                        error.printStackTrace()
                    })
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.PUSH_NOTIFICATION_OPENED)
                    .withProperties(EventProperty.getPushNotificationProperties(notification)))
            Logger.i(TAG, "logPushNotificationOpened")
        }

        /**
         * The stored JSON is what the one-argument handlePostLoginNotification replays later.
         */
        fun didNotHandleNotification(notificationString: PushNotification) {
            MyPreferences.saveHandledNotification("false")
            MyPreferences.saveLastNotification(GsonBuilder().create().toJson(notificationString))
        }

        /**
         * Only the exact string "true" counts as handled. Null or any other value gives false.
         */
        val isNotificationHandled: Boolean
            get() = MyPreferences.getIsHandledNotification() != null && MyPreferences.getIsHandledNotification().equals("true")

        /**
         * The stored notification is cleared before the open is logged, so a later
         * handlePostLoginNotification call finds nothing and returns without replaying it.
         */
        fun handledNotification(activity: Activity, notification: PushNotification) {
            MyPreferences.saveLastNotification(null)
            MyPreferences.saveHandledNotification("true")
            logPushNotificationOpened(notification)
        }

        fun handlePostLoginNotification(activity: Activity) {
            // Returns silently when no notification is stored, then rebuilds the notification from
            // its JSON with Gson.
            val lastNotification = MyPreferences.getLastNotification() ?: return
            val pushNotification = GsonBuilder().create().fromJson(lastNotification, PushNotification::class.java)
            handlePostLoginNotification(activity, pushNotification)
        }

        /**
         * Starts the target screen and finishes the current activity with RESULT_OK. After that it
         * clears the stored notification, marks it handled and logs the open.
         */
        fun handlePostLoginNotification(activity: Activity, pushNotification: PushNotification) {
            activity.startActivity(getNotificationIntent(activity, pushNotification))
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
            handledNotification(activity, pushNotification)
        }

        /**
         * Sends the current SMS and email preferences unchanged. The local push flags are updated
         * only in the success callback, so a failed request leaves them as they were.
         */
        fun setPushSettingsEnabled(notificationEnabled: Boolean, campaignEnabled: Boolean) {
            QualeVioApi.endpoints.postSubscriptionSettings(
                    MyPreferences.isSMSCampaignEnabled, notificationEnabled,
                    campaignEnabled, MyPreferences.isEmailCampaignEnabled
            )
                    .subscribe(
                            {
                                MyPreferences.setPushCampaignEnabled(campaignEnabled.toString())
                                MyPreferences.setPushActivityEnabled(notificationEnabled.toString())
                            }
                    ) { obj: Throwable -> obj.printStackTrace() }
        }

        private fun showAlertDialog(activity: Activity) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

            val inflater: LayoutInflater = activity.layoutInflater
            // Inflated without a parent, since the dialog builder supplies the window.
            val view: View = inflater.inflate(R.layout.dialog_push_notificaitons, null)
            builder.setView(view)

            // Declared before the listeners so the cancel, click and image-load callbacks can
            // reach the created dialog.
            var ad: AlertDialog? = null
            ad = builder.create()
            ad?.window?.setWindowAnimations(R.style.DialogAnimation)

            ad!!.setCancelable(true)
            ad!!.setOnCancelListener { dialog: DialogInterface? ->
                MyPreferences.saveShowedPushNotificationDialog(true)
            }

            val button: RelativeLayout = view.findViewById(R.id.dialogButton)
            // The theme colour string goes through Color.parseColor, which throws
            // IllegalArgumentException on a badly formatted value.
            button.setBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))

            val image: ImageView = view.findViewById(R.id.imageDialog)

            button.setOnClickListener(View.OnClickListener {
                ad!!.dismiss()
                MyPreferences.saveShowedPushNotificationDialog(true)
            })

            // In multi-tenant mode the dialog appears only after the logo load ends, whether it
            // succeeds or fails. Otherwise a bundled drawable is used and the dialog is shown at
            // once. When image.height is 0, Picasso scales the image to a width of 200 and keeps
            // its aspect ratio.
            if (MyPreferences.isMultiTenant()) {
                var dynamicLogoUrl: String? = MyPreferences.getDynamicLogoUrl()
                CustomPicasso.with(FCApp.application).load(dynamicLogoUrl).resize(200, image.height)
                        .into(image, object : Callback {
                            override fun onSuccess() {
                                ad?.show()
                            }

                            override fun onError() {
                                ad?.show()
                            }
                        })
            } else {
                CustomPicasso.with(FCApp.application)
                        .load(R.drawable.think_passenger_launch).resize(200, image.height).into(image)
                ad?.show()
            }
        }
    }
}
