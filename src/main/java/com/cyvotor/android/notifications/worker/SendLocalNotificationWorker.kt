/*
 * Runs as a background WorkManager job that decides whether to post a reminder notification and,
 * if so, builds and posts it. doWork compares the saved app-open, login and last-reminder dates
 * from MyPreferences against a 15-day threshold. Only when the user has been away long enough and
 * no reminder went out within that period does it call createNotification. That method records the
 * send time, ensures a channel on Android 8 and later, picks the tap target from login state,
 * posts under one fixed id and logs an analytics event.
 */
package com.cyvotor.android.notifications.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R

import java.util.Date

class SendLocalNotificationWorker(private val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * Returns success whether or not a notification was posted, so WorkManager does not retry this
     * run.
     */
    override fun doWork(): Result {
        Log.i("PeriodicWorker", "SendLocalNotificationWorker")

        val lastTimeAppOpen =
            MyPreferences.lastTimeAppOpen
        val lastLoginDate =
            MyPreferences.lastLoginDate
        val lastLocalNotification =
            MyPreferences.lastLocalNotification
        val now = Date()

        // Users who never logged in qualify only when no login date is saved and the app was last
        // opened at least 15 days ago.
        val shouldSendFromNeverLogin: Boolean = DateHelper.getDaysBetweenDates(now, lastTimeAppOpen) >= LOCAL_NOTIFICATION_NOTIFY_PERRIOD &&
                lastLoginDate == null

        // Users who have logged in qualify once the saved login date is at least 15 days old.
        val shouldSendFromLastLogin = lastLoginDate != null &&
                DateHelper.getDaysBetweenDates(now, lastLoginDate) >= LOCAL_NOTIFICATION_NOTIFY_PERRIOD

        // A missing record counts as due, so the first reminder is never held back. Example: if
        // the helper gives 20 days since login and 10 since the last reminder, this is false and
        // nothing is sent; five days later the values are 25 and 15 and it fires.
        val shouldSendFromLastLocalNotification = lastLocalNotification == null ||
                DateHelper.getDaysBetweenDates(now, lastLocalNotification) >= LOCAL_NOTIFICATION_NOTIFY_PERRIOD

        if ((shouldSendFromNeverLogin || shouldSendFromLastLogin) && shouldSendFromLastLocalNotification) {
            createNotification(appContext.resources.getString(R.string.periodic_local_notification_title),
                appContext.resources.getString(R.string.periodic_local_notification_description))
        }

        return Result.success()
    }

    fun createNotification(title: String, body: String) {
        // Saved before anything is built, so the throttle in doWork restarts even if a later step
        // throws.
        MyPreferences.saveLastTimeSentLocalNotification(Date())
        val mNotifyMgr =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val iconId: Int = R.drawable.launch_icon
        val icon = BitmapFactory.decodeResource(appContext.getResources(), iconId)
        var builder: NotificationCompat.Builder

        // Android 8 and later need a channel; it is created only when the id is not yet
        // registered, so edits to these channel settings do not reach devices that already have
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "my_package_channel_1"
            val notificationChannel = mNotifyMgr.getNotificationChannel(id)
            if (notificationChannel == null) {
                val channel = NotificationChannel(
                    id,
                    "com.qualevio.multitenant",
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = "my_package_first_channel"
                // Configure the notification channel.
                channel.enableVibration(true)
                channel.lightColor = Color.GREEN
                channel.vibrationPattern =
                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                mNotifyMgr.createNotificationChannel(channel)
            }

            builder = NotificationCompat.Builder(appContext, id)
            // A tap opens HomeActivity for a logged-in user, otherwise the launcher activity named
            // by string; the localPush extra marks the launch as coming from this reminder, and
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a new one.
            val intent = if (UserHelper.isUserLoggedIn()) Intent(appContext, HomeActivity::class.java ) else Intent().setClassName(appContext, "com.qualevio.multitenant.LauncherActivity")
            intent.putExtra("localPush", true)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val resultPendingIntent: PendingIntent?
            if (Build.VERSION.SDK_INT >= 31) {
                // FLAG_IMMUTABLE meets the rule on API 31 and later that every PendingIntent must
                // declare its mutability.
                resultPendingIntent = PendingIntent.getActivity(
                    appContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                resultPendingIntent = PendingIntent.getActivity(
                    appContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
            // On Android 8 and later the channel's importance decides how prominently this shows,
            // so no priority is set here.
            builder.setContentTitle(title)
                .setSmallIcon(R.drawable.launch_icon)
                .setLargeIcon(icon)
                .setContentText(body)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setTicker(title)
                .setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
        } else {
            // Channel-less builder for versions before Android 8, where the priority set below
            // plays the channel's role.
            builder = NotificationCompat.Builder(appContext )
            val intent = if (UserHelper.isUserLoggedIn()) Intent(
                appContext,
                HomeActivity::class.java
            ) else Intent().setClassName(appContext, "com.qualevio.multitenant.LauncherActivity")
            intent.putExtra("localPush", true)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val resultPendingIntent: PendingIntent?
            if (Build.VERSION.SDK_INT >= 31) {
                resultPendingIntent = PendingIntent.getActivity(
                    appContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                resultPendingIntent = PendingIntent.getActivity(
                    appContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
            builder.setContentTitle(title)
                .setSmallIcon(R.drawable.launch_icon)
                .setLargeIcon(icon)
                .setContentText(body)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setTicker(title)
                .setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        // Posting under the fixed NOTIFY_ID replaces any earlier reminder still showing instead of
        // adding a second one.
        val mNotification: Notification = builder.build()
        // Issue the notification.
        mNotifyMgr.notify(NOTIFY_ID, mNotification)

        // Logged only after posting; skipped when no analytics manager is set.
        FCApp.analyticsManager?.logEvent(EventDetails(eventName = EventName.LOCAL_PUSH_NOTIFICATION_SENT))
    }

    companion object {
        val LOCAL_NOTIFICATION_WORKER_PERIOD = 15
        /**
         * Day count every date check in doWork compares against.
         */
        val LOCAL_NOTIFICATION_NOTIFY_PERRIOD = 15
        val NOTIFY_ID = 1002
    }
}
