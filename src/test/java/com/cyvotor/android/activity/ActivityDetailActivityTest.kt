/*
 * Drives ActivityDetailActivity under Robolectric against the community server and checks how one
 * piece of content is shown and what its like, rating, flag and survey controls send back. Each
 * test signs Ann in, builds the screen with the content id and the mod flag as intent extras, and
 * waits until the scroll view is visible before reading any view. Every controller built here goes
 * into opened, so the @After hook can pause, stop and destroy the screens in that order. content()
 * reads the stored content straight from the server, so a test can check that a tap really changed
 * it. Surveys are followed into WebContainerActivity, and that screen's result is handed back with
 * receiveResult.
 */
package com.cyvotor.android.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import android.webkit.WebView
import com.cyvotor.android.activity.adapter.ActivitySurveysAdapter
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.web.WebContainerActivity
import okhttp3.FormBody
import okhttp3.Request
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActivityDetailActivityTest : AppTest() {

    /** The detail screen as the home feed opens an activity (ActivitiesAdapterPresenter): mod content, or a member's post. */
    private val opened = mutableListOf<ActivityController<ActivityDetailActivity>>()

    /** Session timers and polls stop with their screen, not with the test. */
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * isModContent defaults to true, so only the flagging test opens a member's post through here;
     * the sign-in comes first because the screen loads its content for the signed-in member.
     */
    private fun open(contentId: String, isModContent: Boolean = true): ActivityDetailActivity {
        signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("contentId", contentId).putExtra("isModContent", isModContent)
        // setup() runs the activity through create, start and resume. The controller is added to
        // opened before get(), so close() still destroys the screen if a later wait fails.
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().also { opened += it }.get()
        // The tests read views only after the scroll view is visible, and they take that as the
        // sign that the content has loaded.
        waitUntil { screen.scrollView.visibility == View.VISIBLE }
        return screen
    }

    @Test
    fun showsAnActivityWithItsBlocksSurveysFilesAndComments() {
        // Content 101 is the fullest case: seven description blocks, one survey, three files and
        // two comments.
        val screen = open("101")
        assertEquals("Bake a sourdough loaf", screen.titleTextView.text.toString())
        assertEquals(7, screen.descriptionBlocksAdapter!!.itemCount)
        assertEquals(1, screen.surveyListView.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.likeButton!!.visibility)
        assertEquals(View.GONE, screen.ratingbar.visibility)
        assertEquals("3 files", screen.filesCountText.text.toString())
        assertEquals(4, screen.photosAdapter!!.count) // the add tile and the three files
        // The comments arrive after the content, so this polls instead of asserting at once.
        waitUntil { screen.getCommentsAdapter()!!.itemCount == 2 }
        assertEquals(View.VISIBLE, screen.postLayout.visibility)
    }

    /**
     * Depth-first search for the first EditText. Each child that is a ViewGroup or an EditText is
     * searched in turn, and runCatching turns a subtree with no EditText into null, so
     * firstNotNullOf moves on to the next child. At the top level the call throws if nothing is
     * found.
     */
    private fun editTextIn(view: View): EditText = view as? EditText
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { i -> (view.getChildAt(i) as? ViewGroup ?: view.getChildAt(i) as? EditText)?.let { runCatching { editTextIn(it) }.getOrNull() } }

    /**
     * Reads the content from the server, not from the screen; the !! fail the test if the response
     * has no data or no content.
     */
    private fun content(id: String) = QualeVioApi.endpoints.getContent(id).toBlocking().first().data!!.content!!

    @Test
    fun anArchivedActivityShowsItsBannerWithoutLikingOrPosting() {
        // Content 101 has no archived banner, so with 106 the banner shows and liking and posting
        // are turned off.
        val screen = open("106")
        assertEquals(View.VISIBLE, screen.archivedLayout.visibility)
        assertEquals(View.GONE, screen.likeButton!!.visibility)
        // The replying flag is set only once the comments have loaded, so this waits for it.
        waitUntil { screen.getCommentsAdapter()!!.isReplyingEnabled == false }
        assertEquals(View.GONE, screen.postLayout.visibility)
    }

    @Test
    fun aGeoLockedActivityShowsOnlyItsPreviewAndTheUnlockButton() {
        // Content 107 is locked to a place: only its title and preview text show, next to the
        // unlock button, and the like button and the file grid stay hidden.
        val screen = open("107")
        assertEquals("Market day tasting", screen.titleTextView.text.toString())
        assertEquals("Unlocks at the farmers' market.", screen.contentTextView.text.toString().trim())
        assertEquals(View.VISIBLE, screen.unlockGeoContentButton!!.visibility)
        assertEquals(View.GONE, screen.likeButton!!.visibility)
        assertEquals(View.GONE, screen.gridView.visibility)
    }

    @Test
    fun likingAnActivityCountsOnceAndFillsTheHeart() {
        val screen = open("101")
        screen.likeButton!!.performClick()
        // The button turns itself off while the like is being sent; when it is enabled again the
        // request has finished, so the server can be read.
        assertFalse(screen.likeButton!!.isEnabled)
        waitUntil { screen.likeButton!!.isEnabled }
        assertTrue(content("101").isLiked)
        // createdFromResId tells which drawable resource the heart image was made from.
        assertEquals(R.drawable.like_filled, shadowOf(screen.likeButton!!.drawable).createdFromResId)
    }

    @Test
    fun ratingAnActivityWithTheStarsSendsTheRatingAndLocksTheBar() {
        val screen = open("102")
        assertEquals(View.VISIBLE, screen.ratingbar.visibility)
        val stars = screen.ratingbar.findViewById<SeekBar>(R.id.seekBar)
        // The progress is set between a DOWN and an UP event, so the bar sees a drag that ends on
        // the fourth star. Each idleFor runs the main-looper work posted by the touch.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        stars.progress = 70 // the fourth star
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The rating is polled from the server until it is stored; after that the score must be 4.
        waitUntil { content("102").isRated }
        assertEquals(4, content("102").ratedScore)
    }

    @Test
    fun flaggingAMembersPostAsksWhySendsTheFlagAndMarksTheButtonFlagged() {
        // With isModContent false, content 104 opens as a member's post, and only then is the flag
        // button shown.
        val screen = open("104", isModContent = false)
        assertEquals(View.VISIBLE, screen.flagButton!!.visibility)
        screen.flagButton!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The reason field is found by searching the dialog's view tree, not by its id.
        editTextIn(dialog.window!!.decorView).setText("Not a recipe")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The flag button turns off once the flag has been sent; after that the toast and the
        // server state are checked.
        waitUntil { !screen.flagButton!!.isEnabled }
        assertEquals(screen.getString(R.string.thank_you_for_flagging), ShadowToast.getTextOfLatestToast())
        assertTrue(content("104").isFlagged)
    }

    @Test
    fun aSurveyTakenFromTheActivityComesBackMarkedTaken() {
        val screen = open("101")
        // The RecyclerView lays out its rows later, so the holder is null until the row exists.
        waitUntil { screen.surveyListView.findViewHolderForAdapterPosition(0) != null } // the survey's row is laid out
        val row = screen.surveyListView.findViewHolderForAdapterPosition(0) as ActivitySurveysAdapter.ViewHolder
        assertEquals("Your bread habits", row.titleTextView.text.toString())
        row.actionLayout.performClick()
        // nextStartedActivityForResult removes the intent from the queue, so started is the only
        // handle to the survey request.
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(WebContainerActivity::class.java.name, started.intent.component!!.className)
        val url = started.intent.getStringExtra("url")!!
        // The web screen is built from the very intent the detail screen started, so it loads the
        // survey URL.
        val web = Robolectric.buildActivity(WebContainerActivity::class.java, started.intent).setup().get()
        val page = web.findViewById<WebView>(R.id.webview)
        waitUntil { shadowOf(page).lastLoadedUrl == url }

        // the member sends the page's form (the browser posts it and loads the answer page),
        // and the page's completion script answers true
        val answer = Request.Builder().url(url).post(FormBody.Builder().add("q0", "Rye").add("q1", "Overnight").build()).build()
        // The answer is posted with a copy of the app's client whose interceptor list is emptied;
        // that changes only the copy. close() frees the response.
        QualeVioApi.httpClient!!.newBuilder().apply { interceptors().clear() }.build().newCall(answer).execute().close()
        // These callbacks make the page's load events run, as they would after a real load.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks()
        page.loadUrl(url)
        // Waits for the screen to run its completion script, then answers it with "true".
        waitUntil { shadowOf(page).lastEvaluatedJavascriptCallback != null }
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // A "true" answer makes the web screen finish and set its result.
        assertTrue(web.isFinishing)

        // The web screen's result code and intent are handed to the detail screen as its activity
        // result.
        shadowOf(screen).receiveResult(started.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        waitUntil { row.completedSurveyLayout.visibility == View.VISIBLE }
        // A finished survey leaves the detail screen open; a cancelled required survey, tested
        // next, closes it.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aRequiredSurveyOpensByItselfAndLeavingItUnfinishedClosesTheActivity() {
        // Content 102 has a required survey, which opens by itself, so its request is already
        // queued when open() returns.
        val screen = open("102")
        val survey = shadowOf(screen).nextStartedActivityForResult
        assertTrue(survey.intent.getStringExtra("url")!!.endsWith("/member/v2/survey/202"))
        // A cancelled result stands for leaving the survey unfinished, and the detail screen
        // finishes.
        shadowOf(screen).receiveResult(survey.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anActivityThatIsGoneSaysSoAndADeepLinkToItCloses() {
        // The screen is built here without open(), because open() waits for a scroll view this
        // test does not expect to see.
        signInAnn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("contentId", "999").putExtra("deepLink", true)
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().also { opened += it }.get()
        // With the deepLink extra, a content id the server does not know closes the screen and
        // shows the invalid-content toast.
        waitUntil { screen.isFinishing }
        assertEquals(screen.getString(R.string.invalid_content_error), ShadowToast.getTextOfLatestToast())
    }
}
