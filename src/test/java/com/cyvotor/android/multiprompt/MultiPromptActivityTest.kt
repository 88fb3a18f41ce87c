/*
 * Walks a multi-prompt activity from Home's feed to its detail page. openFromFeed finds the feed
 * by scanning every view for an ActivitiesAdapter list and taps the card with the given title. The
 * test then builds MultiPromptActivity from the intent Home recorded and answers each prompt,
 * starting with the first one's answer and photo. attachCollage supplies that photo by playing the
 * picker and editor result hand-offs. The last page shows the answers as comments, and after the
 * activity is recreated, tapping the card again goes straight to ActivityDetailActivity.
 */
package com.cyvotor.android.multiprompt

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.ActivityDetailFragment
import com.cyvotor.android.collage.CollageEditorContainerActivity
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.home.adapter.ActivitiesAdapter
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MultiPromptActivityTest : AppTest() {
    @Test
    fun memberAnswersEachPromptAndReachesTheActivityWhichThenOpensDirectly() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        openFromFeed(home, "Your kitchen in three steps")
        lateinit var started: Intent
        // Robolectric only records the intent Home started. The prompt screen is built from it by
        // hand so the controller can recreate it later.
        waitUntil { shadowOf(home).nextStartedActivity?.also { started = it } != null }
        val controller = Robolectric.buildActivity(MultiPromptActivity::class.java, started).setup()
        val prompts = controller.get()
        val pager = prompts.findViewById<ViewPager2>(R.id.viewPager)
        val answer = prompts.findViewById<EditText>(R.id.editTextMessage)
        val nextButton = prompts.findViewById<Button>(R.id.nextButton)
        // Four pages means three prompts plus the activity's own page at the end. The step counter
        // counts prompts only, hence "of 3".
        waitUntil { pager.adapter?.itemCount == 4 }
        assertEquals("Step 1 of 3", prompts.findViewById<TextView>(R.id.steps).text.toString())

        // the first divider asks for an answer and a photo
        nextButton.performClick()
        // Validation runs in order, answer text first and then photo, so each tap reports the next
        // thing missing.
        assertEquals(prompts.getString(R.string.comment_required), ShadowToast.getTextOfLatestToast())
        answer.setText("By the window")
        nextButton.performClick()
        assertEquals(prompts.getString(R.string.photo_required), ShadowToast.getTextOfLatestToast())
        attachCollage(prompts)
        nextButton.performClick()
        waitUntil { pager.currentItem == 1 }
        answer.setText("My cast-iron pan")
        nextButton.performClick()
        waitUntil { pager.currentItem == 2 }
        answer.setText("Nothing more")
        nextButton.performClick()
        waitUntil { pager.currentItem == 3 }

        // the last page is the activity, showing the answers posted as comments
        val detail = prompts.supportFragmentManager.fragments.filterIsInstance<ActivityDetailFragment>().single()
        waitUntil { (detail.getCommentsAdapter()?.itemCount ?: 0) >= 3 }
        // Each answer becomes one comment. Only the first carries the collage, so it maps to 1
        // attachment and the others to 0.
        assertEquals(mapOf("By the window" to 1, "My cast-iron pan" to 0, "Nothing more" to 0),
            detail.getComments().associateBy({ it.message }, { it.attachments?.size ?: 0 }))
        // turned sideways, Android builds the screen again with the activity's page in it
        controller.recreate()
        // recreate destroys and rebuilds the activity as a rotation would. The wait requires the
        // rebuilt screen to hold exactly one detail fragment with a view.
        waitUntil { controller.get().supportFragmentManager.fragments.filterIsInstance<ActivityDetailFragment>().singleOrNull()?.view != null }
        openFromFeed(home, "Your kitchen in three steps")
        // Once every prompt is answered, the same card skips the prompts and starts the detail
        // screen.
        next(home, ActivityDetailActivity::class.java)
    }

    /** Taps the activity card titled [title] in Home's feed. */
    private fun openFromFeed(home: HomeActivity, title: String) {
        lateinit var feed: RecyclerView
        // The feed is found by its adapter type, not by id, and only once it has items. The found
        // list is kept in the lateinit var.
        waitUntil {
            home.window.decorView.all().filterIsInstance<RecyclerView>()
                .firstOrNull { it.adapter is ActivitiesAdapter && it.adapter!!.itemCount > 0 }?.also { feed = it } != null
        }
        for (i in 0 until feed.adapter!!.itemCount) {
            feed.scrollToPosition(i)
            // Idling the main looper runs the layout after scrolling, so the holder at i is bound
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            // Holders of other types are skipped, because only activity cards have the title being
            // matched.
            val card = feed.findViewHolderForAdapterPosition(i) as? ActivitiesAdapter.ModActivityViewHolder ?: continue
            if (card.titleTextView.text == title) {
                card.titleTextView.performClick()
                return
            }
        }
        // Reached only when no card in the whole feed has that title.
        throw AssertionError("no card $title")
    }

    /**
     * Flattens the view tree depth-first, listing each view before its descendants.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Attaches a collage of one picked photo through the attach dialog. */
    private fun attachCollage(host: Activity) {
        // Grants the media read permissions before the attach dialog's collage option is used.
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        host.findViewById<View>(R.id.addMediaImageView).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.collagePhoto).performClick()
        val editor = next(host, CollageEditorContainerActivity::class.java)
        val photo = File(host.cacheDir, "corner.png")
        // Writes a real 40 by 40 PNG into the cache directory, so the editor receives a readable
        // file URI.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val grid = editor.supportFragmentManager.fragments[0].requireView() as ViewGroup
        (grid.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        // The editor started a picker for a result. receiveResult answers that recorded launch
        // with the file URI, as if the photo had been chosen.
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        editor.findViewById<View>(R.id.toolbarRightText).performClick()
        // Robolectric records an activity's result rather than delivering it, so the editor's
        // result code and intent are passed back to the prompt screen by hand.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    }
}
