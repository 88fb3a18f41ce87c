/*
 * Opens content 101 and 102 in ActivityDetailActivity and works with the rows of its description
 * block list. For 101, each block's tap must start an intent whose URL or HTML matches the hyper
 * item the server returns at the same index. For 102, its session blocks are booked through the
 * slot picker and a confirm dialog, then added to the calendar, cancelled or joined. Screens are
 * kept in opened and torn down after each test. book() and confirm() must run in that order: the
 * picker's choice raises the question that confirm() answers.
 */
package com.cyvotor.android.activity

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.gallery.FullImageActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.web.WebContainerActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The blocks of an activity's description, and the video sessions and events booked from them. */
@RunWith(RobolectricTestRunner::class)
class DescriptionBlocksAdapterPresenterTest : AppTest() {

    private val opened = mutableListOf<ActivityController<ActivityDetailActivity>>()

    /** Session timers and polls stop with their screen, not with the test. */
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * Always opens the content as mod content, with Ann signed in, and returns once the scroll
     * view shows.
     */
    private fun open(contentId: String): ActivityDetailActivity {
        signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("contentId", contentId).putExtra("isModContent", true)
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().also { opened += it }.get()
        waitUntil { screen.scrollView.visibility == View.VISIBLE }
        return screen
    }

    /**
     * The !! fails at once if the row at that position has not been laid out.
     */
    private fun block(screen: ActivityDetailActivity, position: Int) = screen.descriptionBlockListView.findViewHolderForAdapterPosition(position)!!

    /** What tapping [view] started. */
    private fun tap(screen: ActivityDetailActivity, view: View): Intent {
        view.performClick()
        // nextStartedActivity removes the intent, so each tap returns only what it started.
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun eachBlockOpensWhatItHolds() {
        val screen = open("101")
        // The server's hyper items for 101. Their indexes match the adapter positions, since each
        // block i is checked against base[i].
        val base = QualeVioApi.endpoints.getContent("101").toBlocking().first().data!!.content!!.descriptionHyperMessage!!.hyperItems!!

        val image = tap(screen, (block(screen, 2) as DescriptionBlocksAdapter.ImageViewHolder).imageView)
        assertEquals(FullImageActivity::class.java.name, image.component!!.className)
        assertEquals(base[2].file!!.fileUrl, image.getStringExtra("url"))

        // The video block uses the same image holder as the image block; only its URL is checked.
        val video = tap(screen, (block(screen, 3) as DescriptionBlocksAdapter.ImageViewHolder).imageView)
        assertEquals(base[3].file!!.fileUrl, video.getStringExtra("url"))

        val file = tap(screen, (block(screen, 1) as DescriptionBlocksAdapter.WebViewHolder).actionLayout)
        assertEquals(base[1].file!!.fileUrl, file.getStringExtra("url"))

        // Of the blocks checked here, only the survey block also carries a webViewType extra,
        // "Survey".
        val survey = tap(screen, (block(screen, 4) as DescriptionBlocksAdapter.WebViewHolder).actionLayout)
        assertEquals(base[4].survey!!.link, survey.getStringExtra("url"))
        assertEquals("Survey", survey.getStringExtra("webViewType"))

        // The overlay block passes its HTML inline instead of a URL.
        val overlay = tap(screen, (block(screen, 5) as DescriptionBlocksAdapter.WebViewHolder).actionLayout)
        assertEquals("<p>Fold, rest, fold again.</p>", overlay.getStringExtra("htmlData"))

        val study = tap(screen, (block(screen, 6) as DescriptionBlocksAdapter.WebViewHolder).actionLayout)
        assertEquals(WebContainerActivity::class.java.name, study.component!!.className)
        assertEquals(base[6].study!!.link, study.getStringExtra("url"))
    }

    @Test
    fun aBlockImageOpensFullScreen() {
        val screen = open("101")
        (block(screen, 2) as DescriptionBlocksAdapter.ImageViewHolder).imageView.performClick()
        val full = next(screen, FullImageActivity::class.java)
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.fullImageView).visibility)
    }

    /** Confirms the question the screen asks next (its dialog waits for the community logo). */
    private fun confirm() {
        // The last dialog before the tap is kept, so the wait catches a newer one by identity
        // rather than the one already there.
        val before = ShadowDialog.getLatestDialog()
        waitUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Books the first free slot of the session block at [position] through the slot picker. */
    private fun book(screen: ActivityDetailActivity, position: Int) {
        val session = block(screen, position) as DescriptionBlocksAdapter.VideoInterviewOrEventHolder
        session.availableSessionLayout!!.performClick()
        // The picker is looked up in the screen's window, not in the block's row.
        val picker = screen.window.decorView.findViewById<NumberPicker>(R.id.numberPicker)
        assertEquals(0, picker.maxValue) // one future slot is free
        // selectText takes the slot the picker shows; confirm() then answers the question that
        // follows.
        screen.window.decorView.findViewById<View>(R.id.selectText).performClick()
        confirm()
    }

    /**
     * The safe call gives null, and so false, when the row is not laid out or is not a session
     * holder. Checking isShown first keeps a screen in the middle of a reload from counting as
     * booked.
     */
    private fun booked(screen: ActivityDetailActivity, position: Int) = screen.scrollView.isShown &&
        (screen.descriptionBlockListView.findViewHolderForAdapterPosition(position) as? DescriptionBlocksAdapter.VideoInterviewOrEventHolder)
            ?.scheduledSessionLayout?.visibility == View.VISIBLE

    @Test
    fun anInterviewSlotIsBookedAddedToTheCalendarAndCancelled() {
        // Calendar writing is granted before the screen opens, ahead of adding the slot to the
        // calendar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        val screen = open("102")
        book(screen, 2)
        waitUntil { booked(screen, 2) }
        val session = block(screen, 2) as DescriptionBlocksAdapter.VideoInterviewOrEventHolder
        waitUntil { session.addToCalendarText!!.isShown }

        // Intents left from booking are cleared, so the next read is the calendar's.
        shadowOf(screen).clearNextStartedActivities()
        session.addToCalendarText!!.performClick()
        val calendar = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, calendar.action)
        // End minus begin is 30 × 60000 = 1,800,000 ms, a thirty-minute slot.
        assertEquals(30 * 60000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))

        // Modify leads to a question; once it is confirmed, the slot must no longer show as
        // booked.
        session.modifyText!!.performClick()
        confirm()
        waitUntil { screen.scrollView.isShown && !booked(screen, 2) }
    }

    @Test
    fun anEventStartingWithinTheHourIsJoinedAtItsLocation() {
        val screen = open("102")
        // Block 3 is the event; once booked, its join button appears.
        book(screen, 3)
        waitUntil { booked(screen, 3) }
        val event = block(screen, 3) as DescriptionBlocksAdapter.VideoInterviewOrEventHolder
        waitUntil { event.joinTextButton!!.isShown }
        shadowOf(screen).clearNextStartedActivities()
        event.joinTextButton!!.performClick()
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Joining opens the content's member page with ACTION_VIEW.
        assertTrue(browser.dataString!!.endsWith("/member/v2/content/102"))
    }

    @Test
    fun aSessionUnderWayWaitsUntilTheServerSaysItIsReady() {
        val screen = open("102")
        // Block 4 is already under way, so no booking is needed; the test waits for the ready
        // layout while the stand-by layout stays hidden.
        val session = block(screen, 4) as DescriptionBlocksAdapter.VideoInterviewOrEventHolder
        waitUntil { session.readyTextLayout!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, session.standBySessionTextLayout!!.visibility)
    }
}
