package com.cyvotor.android.web

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.adapter.ActivitySurveysAdapter
import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebContainerActivityTest : AppTest() {
    @Test
    fun aRequiredSurveyOpensFromTheActivityAndHandsItsCompletionBack() {
        shadowOf(signIn("ann", "cookies1", "Home Cooks")).nextStartedActivity // Home, which this test leaves out
        val detail = Robolectric.buildActivity(ActivityDetailActivity::class.java,
            Intent().putExtra("contentId", "102").putExtra("isModContent", true)).setup().get()
        val survey = next(detail, WebContainerActivity::class.java)
        val page = survey.webFragment as WebViewFragment
        val web = shadowOf(page.webview)
        waitUntil { web.lastLoadedUrl != null }
        val link = "${TestServer.backend!!.url()}/member/v2/survey/202"
        assertEquals(link, web.lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(link).startsWith("JSESSIONID="))

        pageFinished(page, web).onReceiveValue("false") // the survey page is still being answered
        assertFalse(survey.isFinishing)
        pageFinished(page, web).onReceiveValue("true") // submitted: isSurveyComplete() turns true
        assertTrue(survey.isFinishing)
        assertTrue(shadowOf(survey).resultIntent.getBooleanExtra("finishedSurvey", false))

        shadowOf(detail).receiveResult(shadowOf(detail).nextStartedActivityForResult.intent, shadowOf(survey).resultCode, shadowOf(survey).resultIntent)
        ShadowLooper.idleMainLooper()
        assertFalse(detail.isFinishing)
        val row = detail.findViewById<RecyclerView>(R.id.surveysListView).findViewHolderForAdapterPosition(0) as ActivitySurveysAdapter.ViewHolder
        assertEquals(View.VISIBLE, row.completedSurveyLayout.visibility)
    }

    @Test
    fun aDocumentOpensFromTheActivityInTheWebView() {
        shadowOf(signIn("ann", "cookies1", "Home Cooks")).nextStartedActivity // Home, which this test leaves out
        val detail = Robolectric.buildActivity(ActivityDetailActivity::class.java,
            Intent().putExtra("contentId", "101").putExtra("isModContent", true)).setup().get()
        val blocks = detail.findViewById<RecyclerView>(R.id.descriptionBlockListView)
        waitUntil { blocks.findViewHolderForAdapterPosition(1) is DescriptionBlocksAdapter.WebViewHolder }
        (blocks.findViewHolderForAdapterPosition(1) as DescriptionBlocksAdapter.WebViewHolder).actionLayout.performClick() // "View this text"
        val document = next(detail, WebContainerActivity::class.java)
        val web = shadowOf((document.webFragment as WebViewFragment).webview)
        waitUntil { web.lastLoadedUrl != null }
        // the web view follows the file's redirect to the bucket itself
        assertEquals("${TestServer.backend!!.url()}/files/601", web.lastLoadedUrl)
    }

    @Test
    fun anEmbedShowsItsHtmlWithThePlayerEnlarged() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebViewHelper.showEmbedView(from, "<iframe width=\"560\" height=\"315\" src=\"https://player.example/v/1\"></iframe>")
        val embed = next(from, WebContainerActivity::class.java)
        val loaded = shadowOf((embed.webFragment as WebViewFragment).webview).lastLoadData
        assertEquals("<iframe width=\"1120\" height=\"630\" src=\"https://player.example/v/1\"></iframe>", loaded.data)
        assertEquals("text/html", loaded.mimeType)
    }

    /** The web view tells the page's client that the page has loaded; the fragment asks the page whether the survey is complete. */
    private fun pageFinished(page: WebViewFragment, web: ShadowWebView): android.webkit.ValueCallback<String> {
        web.webViewClient.onPageStarted(page.webview!!, web.lastLoadedUrl, null)
        web.webViewClient.onPageFinished(page.webview!!, web.lastLoadedUrl)
        assertEquals("isSurveyComplete();", web.lastEvaluatedJavascript)
        return web.lastEvaluatedJavascriptCallback
    }
}
