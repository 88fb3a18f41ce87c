/*
 * Walks from the Profile tab's settings icon to SettingsActivity and then to
 * AdditionalSettingsActivity. It checks that the list shows the backend's two footer pages in
 * order, and that tapping the first opens WebContainerActivity with that page's URL on the test
 * server.
 */
package com.cyvotor.android.profile

import android.widget.TextView
import com.cyvotor.android.library.R
import com.cyvotor.android.web.WebContainerActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdditionalSettingsActivityTest : AppTest() {

    @Test
    fun theFooterPagesAreListedAndOpenAsWebPages() {
        val profile = openProfile()
        profile.settingsImageView.performClick()
        val settings = next(profile.requireActivity(), SettingsActivity::class.java)
        // The entry only becomes shown after settings load, so the test waits rather than clicking
        // a hidden view.
        waitUntil { settings.additionalSettingsLayout.isShown }
        settings.additionalSettingsLayout.performClick()
        val info = next(settings, AdditionalSettingsActivity::class.java)
        val list = info.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)
        // The list fills asynchronously; waiting for two laid-out children lets both rows be read
        // by index.
        waitUntil { list.childCount == 2 }
        assertEquals(listOf("Privacy", "About Home Cooks"),
            (0 until 2).map { list.getChildAt(it).findViewById<TextView>(R.id.itemTextView).text.toString() })

        list.getChildAt(0).performClick()
        val page = next(info, WebContainerActivity::class.java)
        // The url extra is the backend's base URL with the page's path appended.
        assertEquals(TestServer.backend!!.url() + "/privacy", page.intent.getStringExtra("url"))
    }
}
