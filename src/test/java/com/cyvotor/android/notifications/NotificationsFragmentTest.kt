/*
 * Checks the notifications page inside Home. After sign-in, the new-notification count in
 * preferences reaches 3, and the list shows three unread rows. Selecting the Notifications tab
 * resets the count to 0. Tapping a row starts either the comment thread or the gallery.
 */
package com.cyvotor.android.notifications

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.cyvotor.android.comments.OldCommentsActivity
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsFragmentTest : AppTest() {
    @Test
    fun theNotificationsTabListsTheMembersNotificationsAndATapOpensTheThreadOrTheGallery() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        waitUntil { MyPreferences.getNewNotifications() == 3 }
        // from Profile, the pager has the Notifications page ready beside it
        home.bottomNavigation!!.selectedItemId = R.id.itemProfile
        waitUntil { home.supportFragmentManager.fragments.any { it is NotificationsFragment } }
        val fragment = home.supportFragmentManager.fragments.first { it is NotificationsFragment }
        val list = fragment.requireView().findViewById<ListView>(R.id.list_view_notification)
        // The adapter count includes the footer, so a count above one means real rows have
        // arrived. populateItems then lays the rows out so getChildAt returns them.
        waitUntil { list.adapter.count > 1 }
        shadowOf(list).populateItems()

        // the like on her comment, the comment on her photo, the moderator's reply
        assertEquals(3, list.adapter.count - list.footerViewsCount)
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.txt_notification).text.isNotEmpty())
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.no_notification_textview).visibility)
        // All three rows show the red circle, meaning all are still unread.
        assertEquals(3, (0 until 3).count { list.getChildAt(it).findViewById<View>(R.id.redCircle).visibility == View.VISIBLE })
        home.bottomNavigation!!.selectedItemId = R.id.itemNotification
        // Selecting the tab itself is what clears the stored count.
        assertEquals(0, MyPreferences.getNewNotifications())

        shadowOf(list).performItemClick(0)
        val thread = shadowOf(home).nextStartedActivity
        assertEquals(OldCommentsActivity::class.java.name, thread.component!!.className)
        // The first notification opens the thread by its comment id, with no parent comment id.
        assertEquals(listOf("506", null), listOf(thread.getStringExtra("commentId"), thread.getStringExtra("parentCommentId")))
        shadowOf(list).performItemClick(1)
        // The second notification, the comment on a photo, opens the gallery instead of a thread.
        assertEquals(GalleryActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
