/*
 * Handles taps on URL spans in a TextView, sending app links to in-app screens, mailto links to an
 * email chooser and other URLs to an in-app web view. The companion holds one shared instance and
 * the Activity used for navigation. getInstance stores that Activity, so it must be called before
 * any tap, and each call replaces the Activity for every TextView using the instance. onTouchEvent
 * picks the route with shouldBeOpenedByWeb and path parsing, then calls the navigate methods,
 * which start activities from the stored Activity.
 */
package com.cyvotor.android.helper

import android.app.Activity
import android.content.Intent
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.URLSpan
import android.util.Log
import android.view.MotionEvent
import android.widget.TextView
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.MemberForumActivity
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.messaging_center.MessageCenterActivity

class CustomLinkMovementMethod : LinkMovementMethod() {

    companion object {

        fun getInstance(c: Activity?): MovementMethod {
            // Overwrites the shared Activity; the returned instance is the same object on every
            // call.
            activity = c
            return linkMovementMethod
        }

        private var activity: Activity? = null
        private val linkMovementMethod =
            CustomLinkMovementMethod()

        private fun openWebView(
            activity: Activity?,
            url: String?
        ) {
        }

        private fun openMailClient(
            activity: Activity?,
            url: String
        ) {
            val emailIntent =
                Intent(Intent.ACTION_SEND)
            emailIntent.type = "plain/text"
            // Recipient, body, subject and chooser title are each read from the mailto URL by
            // URLHelper.
            val mailAddr = URLHelper.getMailAddressFromUrl(url)
            val message = URLHelper.getParameterFromUrl(url, "body")
            val subject = URLHelper.getParameterFromUrl(url, "subject")
            val title = URLHelper.getParameterFromUrl(url, "title")
            emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL,
                arrayOf(mailAddr)
            )
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                subject
            )
            emailIntent.putExtra(
                Intent.EXTRA_TEXT,
                message
            )
            // Throws NullPointerException if getInstance was given null.
            activity!!.startActivity(
                Intent.createChooser(
                    emailIntent,
                    title
                )
            )
        }
    }

    override fun onTouchEvent(
        widget: TextView,
        buffer: Spannable,
        event: MotionEvent
    ): Boolean {
        // Only a finger lift triggers a link; other actions fall through to LinkMovementMethod.
        if (event.action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()
            // Converts the touch point to layout coordinates by removing padding and adding
            // scroll, so a tap on scrolled text maps to the right character offset.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY
            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            // Spans covering the tapped offset; only the first one is acted on.
            val link =
                buffer.getSpans(off, off, URLSpan::class.java)
            if (link.isNotEmpty()) {
                var deepLinkHandled = false
                // Runs only for links that are not mailto and that contain one of the app paths
                // listed in shouldBeOpenedByWeb.
                if (!link[0].url.contains("mailto", false) && !shouldBeOpenedByWeb(
                        link[0].url
                    )
                ) {
                    val url = link[0].url
                    // Splits the path on "/" and takes the segment after a keyword as the id, for
                    // example ".../member/v2/content/123" gives contentId 123. A keyword with no
                    // id after it, or a non-numeric one, is no in-app link. The loop does not stop
                    // at a match, so each matching segment starts its own navigation.
                    val parts = url.split("/".toRegex()).toTypedArray()
                    for (i in parts.indices) {
                        if (parts[i].equals("content", ignoreCase = true) && parts.getOrNull(i + 1)?.toIntOrNull() != null) {
                            val contentId = parts[i + 1]
                            Log.v("Content ID = ", contentId)
                            deepLinkHandled = true
                            navigateToContentDetailPage(contentId.toInt())
                        } else if (parts[i].equals("category", ignoreCase = true) && i + 1 < parts.size) {
                            val categoryId = parts[i + 1]
                            Log.v("Category ID = ", categoryId)
                            deepLinkHandled = true
                            navigateToCategory(categoryId)
                        } else if (parts[i].equals("userContentModule", ignoreCase = true) && parts.getOrNull(i + 1)?.toIntOrNull() != null) {
                            val contentId = parts[i + 1]
                            Log.v("Content ID = ", contentId)
                            deepLinkHandled = true
                            navigateToMemberForum(contentId.toInt())
                        } else if (parts[i].equals("support", ignoreCase = true)) {
                            deepLinkHandled = true
                            navigateToSupport()
                        }
                    }
                } else if (link[0].url.startsWith("mailto")) {
                    deepLinkHandled = true
                    openMailClient(
                        Companion.activity,
                        link[0].url
                    )
                }
                // Fallback for web links and for app links whose parsing matched nothing, e.g.
                // ".../member/v3/topic/5" has no keyword and opens in the web view; only strings
                // URLHelper.isURL accepts are opened.
                if (!deepLinkHandled && URLHelper.isURL(link[0].url)) {
                    WebViewHelper.showWebsite(activity!!, link[0].url)
                }
                // The tap is consumed whenever a span was hit, even if nothing was opened.
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    /**
     * Returns true only for a non-null link containing none of the listed paths; e.g.
     * ".../member/v3/topic/5" returns false, so onTouchEvent parses it.
     */
    fun shouldBeOpenedByWeb(destinationLink: String?): Boolean {
        var open = false
        if (destinationLink != null && !(destinationLink.contains("/mobile/passwordless")
                    || destinationLink.contains("/member/content")
                    || destinationLink.contains("/member/v2/content")
                    || destinationLink.contains("/member/v3/content")
                    || destinationLink.contains("/member/v4/content")
                    || destinationLink.contains("/member/v2/category")
                    || destinationLink.contains("/member/v3/category")
                    || destinationLink.contains("/member/v4/category")
                    || destinationLink.contains("/member/v2/topic")
                    || destinationLink.contains("/member/v3/topic")
                    || destinationLink.contains("/member/v4/topic")
                    || destinationLink.contains("/member/v2/messaging/support")
                    || destinationLink.contains("/member/v3/messaging/support")
                    || destinationLink.contains("/member/v4/messaging/support"))
        ) open =
            true //If URL does not contain one of those substrings, it should be opened by the web!
        return open
    }

    /**
     * The only navigation that silently skips when no Activity is stored; the others throw
     * NullPointerException.
     */
    fun navigateToSupport() {
        val intent = Intent(activity, MessageCenterActivity::class.java)
        if (activity != null) {
            activity!!.startActivity(intent)
        }
    }

    fun navigateToCategory(categoryId: String) {
        val intent = Intent(activity, HomeActivity::class.java)
        intent.putExtra("categoryId", categoryId)
        intent.putExtra("isModContent", false)
        // Started for a result with DeepLinkHelper.DEEP_LINK_CATEGORY_CODE, so the stored Activity
        // receives the outcome in onActivityResult.
        activity!!.startActivityForResult(
            intent,
            DeepLinkHelper.DEEP_LINK_CATEGORY_CODE
        )
    }

    fun navigateToContentDetailPage(contentId: Int) {
        val intent = Intent(activity, ActivityDetailActivity::class.java)
        // The id is passed as a string extra under "contentId", the same key navigateToMemberForum
        // uses for its module id.
        intent.putExtra("contentId", contentId.toString())
        intent.putExtra("isModContent", false)
        activity!!.startActivity(intent)
    }

    fun navigateToMemberForum(moduleContentId: Int) {
        val intent =
            Intent(activity, MemberForumActivity::class.java)
        intent.putExtra("contentId", moduleContentId.toString())
        activity!!.startActivity(intent)
    }

}
