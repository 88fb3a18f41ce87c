package com.cyvotor.android.notifications.worker

import android.app.NotificationManager
import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cyvotor.android.FCApp
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit

/** The daily worker, run by WorkManager as FCApp schedules it. */
@RunWith(RobolectricTestRunner::class)
class SendLocalNotificationWorkerTest : AppTest() {
    private val app = FCApp.application!!
    private val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private fun daysAgo(days: Long) = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))

    private fun work() {
        val request = OneTimeWorkRequest.from(SendLocalNotificationWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state?.isFinished == true }
    }

    @Test
    fun afterFifteenIdleDaysTheNoticeIsPostedAndATapOpensTheLauncher() {
        MyPreferences.saveLastTimeOpenAppDate(daysAgo(16))
        work()
        val notice = notices.allNotifications.single()
        assertEquals(app.getString(R.string.periodic_local_notification_title), shadowOf(notice).contentTitle)
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(LauncherActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("localPush", false))
    }

    @Test
    fun noSecondNoticeWithinFifteenDaysOfTheLastOne() {
        MyPreferences.saveLastTimeOpenAppDate(daysAgo(40))
        MyPreferences.saveLastTimeSentLocalNotification(daysAgo(10))
        work()
        assertTrue(notices.allNotifications.isEmpty())
    }
}
