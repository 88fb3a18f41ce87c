/*
 * Checks that showLightWebsite opens a WebContainerActivity holding a LightWebViewFragment, which
 * loads the given URL. A back press asks the web view first. While the shadow reports that it can
 * go back, the fragment calls goBack and the screen stays open; once it cannot, back finishes the
 * activity.
 */
package com.cyvotor.android.web

import android.app.Activity
import com.cyvotor.android.helper.WebViewHelper
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LightWebViewFragmentTest : AppTest() {
    @Test
    fun anExternalPageOpensLightAndBackGoesThroughItsHistoryFirst() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        val about = "${TestServer.backend!!.url()}/about"
        WebViewHelper.showLightWebsite(from, about)
        val page = next(from, WebContainerActivity::class.java)
        val web = shadowOf((page.webFragment as LightWebViewFragment).webview)
        assertEquals(about, web.lastLoadedUrl)

        web.setCanGoBack(true)
        page.onBackPressed()
        // goBackInvocations counts calls, so the first back press made exactly one goBack.
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.isFinishing)
        web.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }
}
