package com.cyvotor.android.notifications.worker

import android.app.NotificationManager
import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cyvotor.android.FCApp
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit

/** The daily worker, run by WorkManager. */
@RunWith(RobolectricTestRunner::class)
class SendLocalNotificationWorkerTest : AppTest() {
    private val app get() = FCApp.application!!
    private val notices get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private fun daysAgo(days: Long) = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))

    @Test
    fun theDailyWorkOfTheStartPostsItsNoticeFifteenDaysAfterTheLastLoginAndATapOpensHome() {
        signIn("dave", "tomato44")
        waitUntil { UserHelper.isUserLoggedIn() }
        MyPreferences.saveLastLoginDate(daysAgo(16))
        app.onCreate() // the process starts again: FCApp schedules the daily work
        waitUntil { notices.allNotifications.isNotEmpty() }
        val notice = notices.allNotifications.single()
        assertEquals(app.getString(R.string.periodic_local_notification_title), shadowOf(notice).contentTitle)
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("localPush", false))
    }

    @Test
    fun noSecondNoticeWithinFifteenDaysOfTheLastOne() {
        MyPreferences.saveLastTimeOpenAppDate(daysAgo(40))
        MyPreferences.saveLastTimeSentLocalNotification(daysAgo(10))
        val request = OneTimeWorkRequest.from(SendLocalNotificationWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state?.isFinished == true }
        assertTrue(notices.allNotifications.isEmpty())
    }
}
