package com.cyvotor.android.activity

import android.content.Intent
import android.view.View
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signInStored
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityDetailActivityTest : AppTest() {

    /** The detail screen as the home feed opens an activity (ActivitiesAdapterPresenter.onActivityClicked). */
    private fun open(contentId: String): ActivityDetailActivity {
        signInStored()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("contentId", contentId).putExtra("isModContent", true)
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().get()
        waitUntil { screen.scrollView.visibility == View.VISIBLE }
        return screen
    }

    @Test
    fun showsAnActivityWithItsBlocksSurveysFilesAndComments() {
        val screen = open("101")
        assertEquals("Bake a sourdough loaf", screen.titleTextView.text.toString())
        assertEquals(7, screen.descriptionBlocksAdapter!!.itemCount)
        assertEquals(1, screen.surveyListView.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.likeButton!!.visibility)
        assertEquals(View.GONE, screen.ratingbar.visibility)
        assertEquals("3 files", screen.filesCountText.text.toString())
        assertEquals(4, screen.photosAdapter!!.count) // the add tile and the three files
        waitUntil { screen.getCommentsAdapter()!!.itemCount == 2 }
        assertEquals(View.VISIBLE, screen.postLayout.visibility)
    }
}
