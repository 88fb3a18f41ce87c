/*
 * Runs SendLocalNotificationWorker's doWork the way WorkManager would, on a single-thread executor
 * with hand-built WorkerParameters, after seeding MyPreferences with the last app-open date and
 * the last-notice date. The first test checks that a long idle spell yields exactly one posted
 * notification whose tap intent targets LauncherActivity with the localPush extra. The second
 * checks that a recent notice blocks another even when the app has been idle much longer. Posted
 * notifications are read back through Robolectric's shadow NotificationManager.
 */
package com.cyvotor.android.notifications.worker

import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.cyvotor.android.FCApp
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The daily worker that FCApp schedules, run as WorkManager runs it (doWork on its executor). */
@RunWith(RobolectricTestRunner::class)
class SendLocalNotificationWorkerTest : AppTest() {
    private val app get() = FCApp.application!!
    private val notices get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Subtracts whole 24-hour days from now, e.g. daysAgo(16) is now minus 16 × 86,400,000 =
     * 1,382,400,000 ms.
     */
    private fun daysAgo(days: Long) = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))

    private fun work(): ListenableWorker.Result {
        val executor = Executors.newSingleThreadExecutor()
        // Tagged with FCApp.WORKER_ID with a run attempt count of 1; both executors are the same
        // single thread, and the two lambdas are the progress and foreground updaters, which
        // return fresh SettableFutures and never complete them.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf(FCApp.WORKER_ID), WorkerParameters.RuntimeExtras(),
            1, executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        // doWork runs on the executor thread and get() blocks until it returns, so any
        // notification is already posted when the assertions run.
        return executor.submit<ListenableWorker.Result> { SendLocalNotificationWorker(app, params).doWork() }.get()
    }

    @Test
    fun afterFifteenIdleDaysTheNoticeIsPostedAndATapOpensTheLauncher() {
        MyPreferences.saveLastTimeOpenAppDate(daysAgo(16))
        assertEquals(ListenableWorker.Result.success(), work())
        // single() fails on zero or on more than one notification, so this also asserts that
        // exactly one was posted.
        val notice = notices.allNotifications.single()
        assertEquals(app.getString(R.string.periodic_local_notification_title), shadowOf(notice).contentTitle)
        // savedIntent is the Intent wrapped inside the notification's PendingIntent, as
        // Robolectric recorded it.
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(LauncherActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("localPush", false))
    }

    @Test
    fun noSecondNoticeWithinFifteenDaysOfTheLastOne() {
        // The app has gone unopened for 40 days, so the idle condition alone would allow a notice;
        // the 10-day-old last notice must be what prevents it.
        MyPreferences.saveLastTimeOpenAppDate(daysAgo(40))
        MyPreferences.saveLastTimeSentLocalNotification(daysAgo(10))
        // The worker's result is not checked here; only the absence of a notification matters.
        work()
        assertTrue(notices.allNotifications.isEmpty())
    }
}
