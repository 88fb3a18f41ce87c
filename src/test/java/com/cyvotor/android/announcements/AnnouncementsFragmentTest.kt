/*
 * Signs a member into a community, opens the announcements container screen and checks what its
 * announcements fragment shows once loading ends: a card list for one member, the empty-state text
 * for another. The helper waits in a fixed order. First the login has to start its next screen,
 * then the fragment has to be attached, then its progress bar has to hide, so assertions only run
 * after the load.
 */
package com.cyvotor.android.announcements

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnouncementsFragmentTest : AppTest() {
    /**
     * community may be null; the second test signs in without naming one.
     */
    private fun announcements(username: String, password: String, community: String?): AnnouncementsFragment {
        val login = signIn(username, password, community)
        waitUntil { shadowOf(login).peekNextStartedActivity() != null } // signed in: Home is on its way
        val screen = Robolectric.buildActivity(AnnouncementsContainerActivity::class.java,
            Intent(login, AnnouncementsContainerActivity::class.java)).setup().get()
        waitUntil { screen.supportFragmentManager.fragments.any { it is AnnouncementsFragment } }
        val fragment = screen.supportFragmentManager.fragments.first { it is AnnouncementsFragment } as AnnouncementsFragment
        waitUntil { fragment.progressBar.visibility == View.GONE }
        return fragment
    }

    @Test
    fun theAnnouncementsAreListedAsCards() {
        val fragment = announcements("ann", "cookies1", "Home Cooks")
        // Only the first content's title of each entry is compared, and exactly one entry is
        // expected.
        assertEquals(listOf("Bread week starts now"), fragment.mAdapter!!.mContent.map { it.contents[0].title })
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        // A view holder at position 1 shows the list lays out rows beyond the first once loaded.
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(View.GONE, fragment.noAnnouncementsText.visibility)
    }

    @Test
    fun aCommunityWithoutAnnouncementsSaysSo() {
        val fragment = announcements("dave", "tomato44", null)
        assertEquals(View.VISIBLE, fragment.noAnnouncementsText.visibility)
    }
}
