/*
 * Exercises WebContainerActivity and its WebViewFragment from four entry points: a required survey
 * opened from ActivityDetailActivity, a document block, an HTML embed and a page's file chooser.
 * The survey test plays the page's load by hand. pageFinished fires the client's start and finish
 * callbacks, which make the fragment evaluate isSurveyComplete(), and the test answers the
 * returned callback with false or true. Between those answers, submit posts the survey form with
 * the fragment's session cookie, so the backend records the answer. Results reach the detail
 * screen through receiveResult.
 */
package com.cyvotor.android.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import com.qualevio.multitenant.signInAnn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebContainerActivityTest : AppTest() {
    @Test
    fun aRequiredSurveyOpensFromTheActivityAndHandsItsCompletionBack() {
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        val detail = Robolectric.buildActivity(ActivityDetailActivity::class.java,
            Intent().putExtra("contentId", "102").putExtra("isModContent", true)).setup().get()
        val survey = next(detail, WebContainerActivity::class.java)
        val page = survey.webFragment as WebViewFragment
        val web = shadowOf(page.webview)
        // The survey URL is loaded only after asynchronous work, so the test waits for any URL
        // before comparing it.
        waitUntil { web.lastLoadedUrl != null }
        val link = "${TestServer.backend!!.url()}/member/v2/survey/202"
        assertEquals(link, web.lastLoadedUrl)
        // The cookie for the survey link must start with a JSESSIONID session, and submit reuses
        // that same cookie below.
        assertTrue(CookieManager.getInstance().getCookie(link).startsWith("JSESSIONID="))

        pageFinished(page, web).onReceiveValue("false") // the survey page is still being answered
        // An answer of false leaves the survey screen open.
        assertFalse(survey.isFinishing)
        submit(link, CookieManager.getInstance().getCookie(link))
        pageFinished(page, web).onReceiveValue("true") // submitted: the page's isSurveyComplete() turns true
        assertTrue(survey.isFinishing)
        // The result intent carries finishedSurvey set to true.
        assertTrue(shadowOf(survey).resultIntent.getBooleanExtra("finishedSurvey", false))

        val rows = detail.findViewById<RecyclerView>(R.id.surveysListView)
        waitUntil { rows.findViewHolderForAdapterPosition(0) != null } // the activity has laid out its surveys behind the page
        // Hands the survey's result code and intent to the detail screen's pending request, as a
        // return from the survey would.
        shadowOf(detail).receiveResult(shadowOf(detail).nextStartedActivityForResult.intent, shadowOf(survey).resultCode, shadowOf(survey).resultIntent)
        // The first survey row shows its completed layout only after the detail screen has
        // processed the result.
        waitUntil { (rows.findViewHolderForAdapterPosition(0) as ActivitySurveysAdapter.ViewHolder).completedSurveyLayout.visibility == View.VISIBLE }
        assertFalse(detail.isFinishing)
    }

    @Test
    fun aDocumentOpensFromTheActivityInTheWebView() {
        shadowOf(signInAnn()).nextStartedActivity // Home, which this test leaves out
        val detail = Robolectric.buildActivity(ActivityDetailActivity::class.java,
            Intent().putExtra("contentId", "101").putExtra("isModContent", true)).setup().get()
        val blocks = detail.findViewById<RecyclerView>(R.id.descriptionBlockListView)
        // Row 1 of content 101's description blocks must be a WebViewHolder before its action
        // layout can be tapped.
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
        // Each dimension is doubled, 560 by 315 becoming 1120 by 630, while the src is kept as
        // given.
        assertEquals("<iframe width=\"1120\" height=\"630\" src=\"https://player.example/v/1\"></iframe>", loaded.data)
        // The embed is loaded as data with the text/html MIME type.
        assertEquals("text/html", loaded.mimeType)
    }

    @Test
    fun aPageAsksForAPhotoOrVideoAndGetsTheOnePicked() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebViewHelper.showWebsite(from, "${TestServer.backend!!.url()}/about")
        val page = next(from, WebContainerActivity::class.java)
        val webview = (page.webFragment as WebViewFragment).webview!!
        var picked: Array<Uri>? = null
        // Calls the chrome client's file chooser directly, with a callback that stores the picked
        // Uris and null chooser params.
        shadowOf(webview).webChromeClient.onShowFileChooser(webview, { picked = it }, null)
        val chooser = shadowOf(page).nextStartedActivityForResult
        // The started intent is a chooser wrapping the content intent under EXTRA_INTENT, and that
        // inner intent lists the accepted MIME types.
        val content = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("image/*", "video/*"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val photo = Uri.parse("content://media/external/images/media/7")
        // One Uri returned as the data of an OK result reaches the callback as a one-element
        // array.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked!!.toList())
    }

    /** What the survey page's form sends when the member submits it. */
    private fun submit(link: String, cookie: String) {
        // Posts q0=No as a URL-encoded form body to the survey link, with the session from
        // CookieManager in the Cookie header.
        val form = URL(link).openConnection() as HttpURLConnection
        form.requestMethod = "POST"
        form.doOutput = true
        form.setRequestProperty("Cookie", cookie)
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        form.outputStream.use { it.write("q0=No".toByteArray()) }
        // A 200 response means the backend accepted the answer before the page is asked again.
        assertEquals(200, form.responseCode)
    }

    /** The web view tells the page's client that the page has loaded; the fragment asks the page whether the survey is complete. */
    private fun pageFinished(page: WebViewFragment, web: ShadowWebView): android.webkit.ValueCallback<String> {
        // Fires the start and finish callbacks in load order, both with the last loaded URL.
        web.webViewClient.onPageStarted(page.webview!!, web.lastLoadedUrl, null)
        web.webViewClient.onPageFinished(page.webview!!, web.lastLoadedUrl)
        // The finished page must make the fragment evaluate exactly isSurveyComplete(); its
        // callback is returned for the test to answer.
        assertEquals("isSurveyComplete();", web.lastEvaluatedJavascript)
        return web.lastEvaluatedJavascriptCallback
    }
}
