/*
 * Tests behaviour the home screen gets from its base activity: the upload progress dialog driven
 * by bus events, the offline screen, and the return to login after a rejected password. Each test
 * signs in to a community and advances to Home. The Looper is idled or advanced by hand, so
 * delayed UI changes are checked only after the given time has passed.
 */
package com.cyvotor.android.base

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.FCApp
import com.cyvotor.android.events.ApiErrorEvent
import com.cyvotor.android.events.CancelUploadEvent
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.login.IntroSlidesActivity
import com.daimajia.numberprogressbar.NumberProgressBar
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest : AppTest() {
    private fun home(): HomeActivity {
        val login = signIn("ann", "cookies1", "Home Cooks")
        // Marks the push-notification dialog as already shown before Home opens.
        MyPreferences.saveShowedPushNotificationDialog(true)
        return next(login, HomeActivity::class.java)
    }

    @Test
    fun theUploadDialogShowsTheProgressAndItsCancelStopsTheUpload() {
        val home = home()
        val cancels = ArrayList<CancelUploadEvent>()
        // An Otto subscriber; posting a CancelUploadEvent calls its @Subscribe method, which
        // records the event.
        val listener = object {
            @Subscribe
            fun onCancel(event: CancelUploadEvent) {
                cancels.add(event)
            }
        }
        BusProvider.register(listener)
        // Runs queued main-thread work before the upload event is posted.
        shadowOf(Looper.getMainLooper()).idle()
        // The third argument, 40, is checked below as the progress bar's value; the other two are
        // not asserted.
        BusProvider.post(UploadFileEvent(2, 0, 40))
        // 600 ms of looper time passes before the dialog is expected to be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(40, dialog.findViewById<NumberProgressBar>(R.id.numberProgressBar)!!.progress)

        // Sets the app-wide flag before the tap. One cancel event with isCancelled true is then
        // expected, and Home has to finish.
        FCApp.canCancelUpload = true
        dialog.findViewById<TextView>(R.id.cancelText)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), cancels.map { it.isCancelled })
        assertTrue(home.isFinishing)
        // Unregisters so the listener does not outlive this test on the shared bus.
        BusProvider.unregister(listener)
    }

    @Test
    fun goingOfflineShowsTheOfflineScreenUntilTheConnectionIsBack() {
        val home = home()
        // Each connection change is followed by 2100 ms of looper time, so any delayed switch of
        // the error layout has run before the check.
        home.onConnected(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(View.VISIBLE, home.errorLayout!!.visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tryConnectingTextView).visibility)
        home.onConnected(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(View.GONE, home.errorLayout!!.visibility)
    }

    @Test
    fun aRejectedPasswordSendsTheMemberBackToLogin() {
        val home = home()
        // The error code goes out on the bus; Home has to finish and start the intro slides.
        BusProvider.post(ApiErrorEvent("LOGIN_ERROR_INVALID_PASSWORD"))
        waitUntil { home.isFinishing }
        // generateSequence drains started activities until none is left, so the intro slides pass
        // wherever they sit in that queue.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == IntroSlidesActivity::class.java.name })
    }
}
