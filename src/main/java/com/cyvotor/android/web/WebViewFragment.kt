/*
 * Shows web content in a WebView in one of three ways: inline HTML, a URL loaded directly, or a
 * URL whose final address is first looked up over the network. The fragment arguments, or the
 * saved state that onSaveInstanceState copies from them, choose the mode, the reward progress
 * banner, the dismiss button, and whether JSESSION cookies from QualeVioApi's cookie store are
 * copied into the WebView's CookieManager. For plain links, two chained AsyncTasks resolve the
 * address through one connection and then getRedirectUrl. Office, text and PDF addresses are then
 * wrapped in an embedded document viewer URL. A WebChromeClient and onActivityResult pass a file
 * chooser result back to the page through mFilePathCallback, while a WebViewClient hides the
 * banner, stops login pages and passes each finished page to WebViewHelper.
 */
package com.cyvotor.android.web

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.FooterPageType
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.helper.WebViewType
import com.cyvotor.android.library.R
import com.wang.avi.AVLoadingIndicatorView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class WebViewFragment : FullScreenFragment(), AttachmentView {

    val TAG: String = "WebViewFragment"
    lateinit var mView: View

    var url: String? = null
    /**
     * Set only once, to the URL of the first onPageStarted call, and never cleared;
     * hasFinishedSurvey compares later page URLs against its host.
     */
    private var urlAfterPageFinishedLoading: String? = null
    var isPost = false
    var htmlData: String? = null
    /**
     * Becomes true once a login page start has been stopped, and is passed to
     * WebViewHelper.loadJavascriptExitMethod on every finished page.
     */
    var stoppedViewing = false
    /**
     * Either this flag or viewReward shows the banner, but only redeemReward lets
     * evaluateTremendous finish the activity.
     */
    var redeemReward = false
    var viewReward = false
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var progressBarTextView : TextView
    var webViewType: WebViewType? = null

    var hasRequiredSurvey = false

    /**
     * Reads every mode flag, sets up the WebView and both clients, and then starts exactly one
     * load path. When there is no saved state, the fragment arguments must be non-null or
     * arguments!! throws.
     */
    override fun onCreateChildView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.i(TAG, "WebViewFragment")
        mView = layoutInflater.inflate(R.layout.web_view, container, false)
        // A restored state wins; onSaveInstanceState filled it with the original arguments, so the
        // same keys are read either way.
        val arguments = savedInstanceState ?: arguments!!

        url = arguments.getString("url")
        val footerPageTypeStr = arguments.getString("footerPageType")
        redeemReward = arguments.getBoolean("redeemReward", false)
        viewReward = arguments.getBoolean("viewReward", false)

        progressBar = mView.findViewById(R.id.progressBar) as AVLoadingIndicatorView
        progressBarTextView = mView.findViewById(R.id.textView) as TextView
        // Shows the banner before anything loads; onPageStarted and onReceivedError hide it again.
        if (viewReward || redeemReward){
            progressBar.visibility = View.VISIBLE
            progressBarTextView.visibility = View.VISIBLE
            progressBarTextView.text = "Fetching available rewards, please do not leave this page."
        }
        if (footerPageTypeStr != null) {
            // valueOf throws IllegalArgumentException if the stored text is not exactly the name
            // of a constant.
            footerPageType = FooterPageType.valueOf(footerPageTypeStr)
        }

        Logger.i(TAG, String.format("URL:%s", url))

        htmlData = arguments.getString("htmlData")
        val webViewTypeStr = arguments.getString("webViewType")
        if (webViewTypeStr != null) {
            webViewType = WebViewType.valueOf(webViewTypeStr)
        }

        hasRequiredSurvey = arguments.getBoolean("hasRequiredSurvey")

        // footerPageType must already be parsed here, because any footer page skips cookie copying
        // completely.
        if (url != null && footerPageType == null) {
            setupCookie(url!!)
        }

        // Both keys default to false; newInstance sets neither of them, so its fragments hide the
        // dismiss button and never take the isPost path.
        dismiss = arguments.getBoolean("dismiss")
        isPost = arguments.getBoolean("isPost", false)

        val button = if (mView != null) {
            mView.findViewById<Button>(R.id.dismissButton)
        } else {
            null
        }
        button?.visibility = if (dismiss) View.VISIBLE else View.GONE
        // The button finishes the whole host activity, not just this fragment.
        button?.setOnClickListener { activity?.finish() }

        val webview = mView.findViewById(R.id.webview) as WebView
        this.webview = webview

        // Turns on JavaScript, DOM storage, file access, zoom controls and the wide viewport in
        // overview mode, and lets pages open windows without a user gesture.
        webview.settings.javaScriptEnabled = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.allowFileAccess = true
        webview.settings.useWideViewPort = true
        webview.settings.domStorageEnabled = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.builtInZoomControls = true
        webview.settings.allowFileAccess = true
        // setInitialScale takes a percentage of the page's natural size.
        webview.setInitialScale(250)
        webview.settings.defaultZoom = WebSettings.ZoomDensity.CLOSE
        // In compatibility mode the WebView loads some insecure sub-resources on secure pages and
        // blocks others.
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webview.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                // Callback
                mFilePathCallback?.onReceiveValue(null)
                // Any callback still waiting is answered with null first, so that earlier chooser
                // request is closed before the new callback replaces it.
                mFilePathCallback = filePathCallback

                // File Chooser
                val intent = Intent(Intent.ACTION_CHOOSER)
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"
                contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                intent.putExtra(Intent.EXTRA_TITLE, "Select Image or Video")
                // The result comes back in onActivityResult under FILE_CHOOSER_REQUEST_CODE.
                // Returning true tells the WebView the callback will be answered later.
                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                return true
            }
        }

        webview.webViewClient = object : WebViewClient() {
            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
             */
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // This overload can fire for any resource the page loads, not just the main page,
                // and each call hides the banner.
                super.onReceivedError(view, request, error)

                progressBar.visibility = View.GONE
                progressBarTextView.visibility = View.GONE
                Log.i(WebViewHelper.TAG, " onReceivedError")
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Only the first start is recorded, so later navigations and redirects don't move
                // the reference host.
                if (urlAfterPageFinishedLoading == null) {
                    urlAfterPageFinishedLoading = url
                }
                // The banner disappears as soon as any page starts. It therefore covers only the
                // wait before the first load, such as the background redirect lookup.
                progressBar.visibility = View.GONE
                progressBarTextView.visibility = View.GONE
                if (url!!.contains(".com/login") || url.contains(".com/v2/login")
                        || url.contains(".com/v3/login") || url.contains(".com/v4/login")) {
                    view.stopLoading()
                    stoppedViewing = true
                }
                super.onPageStarted(view, url, favicon)
                Log.i(WebViewHelper.TAG, "onPageStarted")
                // A null view URL turns into the text "null"; URL() then rejects it,
                // evaluateTremendous swallows the exception, and nothing happens.
                val urStr = view?.url
                evaluateTremendous(urStr.toString())
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs only for URL loads, not inline HTML, and url!! throws if the WebView
                // reports a null URL.
                if (htmlData == null) {
                    hasFinishedSurvey(url!!)
                }
                Log.i(WebViewHelper.TAG, "onPageFinished")
                // With no activity, only the exit hook is skipped. With a destroyed activity, the
                // method also returns before hiding the empty view and before calling super.
                if(activity!=null){
                	if(activity!!.isDestroyed){
                		return
                	}
                	// Reads stoppedViewing and webViewType each time a page finishes, so both must
                	// be set before that; the HTML path sets its type right after loadData.
                	WebViewHelper.loadJavascriptExitMethod(activity!!, this@WebViewFragment, true, stoppedViewing, webViewType)
                }
                setShowEmptyView(false)
                super.onPageFinished(view, url)
            }
        }

        // The mode is chosen in this order: inline HTML first, then isPost, then a missing or
        // survey URL, and finally the network-resolved link.
        if (htmlData != null) {
            // Enlarge embedded players to double size
            htmlData =
                    htmlData!!.replace(
                            "width=\"560\"",
                            "width=\"1120\""
                    )
            // Only the exact attribute text is changed: width="560" becomes width="1120", but
            // width='560' or width="560px" stay as they are.
            htmlData =
                    htmlData!!.replace(
                            "height=\"315\"",
                            "height=\"630\""
                    )
            // loadData reads the text as URL data: '%' and '#' are escaped so they reach the page
            // as written instead of being decoded or cutting the page off.
            webview.loadData(htmlData!!.replace("%", "%25").replace("#", "%23"), "text/html", "UTF-8")
            // loadData only queues the load, so this type is already set when onPageFinished runs
            // for the HTML.
            webViewType = WebViewType.HTML_DATA
        } else if (isPost) {
            // This path needs a non-null url, otherwise url!! throws.
            webview.loadUrl(url!!)
        } else if (url == null || url!!.contains("surveyId")) {
            if (url != null && url!!.contains("/v2/login")) {
                // Clears every WebView cookie, including any JSESSION cookie that setupCookie
                // copied moments before, so a v2 login page starts without a session.
                CookieManager.getInstance().removeAllCookie()
            }

            if (url != null) {
                webview.loadUrl(url!!)
            }
        } else {
            // The first task opens one connection with matching cookies and returns connection.url
            // after connect. The second task runs getRedirectUrl on that result and loads what
            // comes back.
            object : AsyncTask<Void, Void, String>() {
                override fun doInBackground(vararg params: Void): String? {
                    try {
                        // this@WebViewFragment is needed because the local val url hides the
                        // fragment field. Inside the catch below, url refers to the field again.
                        val url = URL(this@WebViewFragment.url)
                        val connection = url.openConnection()
                        val host = url.host
                        if (ConfigHelper.getBaseUrl().contains(host) && footerPageType == null) {
                            val cookieStore = QualeVioApi.getCookiesStore()
                            for (cookie in cookieStore!!.cookies) {
                                if (cookie.domain == url.host) {
                                    connection.addRequestProperty(
                                            "Cookie",
                                            cookie.name + "=" + cookie.value
                                    )
                                }
                            }
                        }
                        connection.connect()
                        return connection.url.toString()
                    } catch (e: Exception) {
                        Logger.e(TAG, e)
                        // On any failure the exception is logged and the unresolved fragment url
                        // is returned, so loading still goes ahead.
                        return url
                    }

                }

                override fun onPostExecute(url: String?) {
                    super.onPostExecute(url)
                    // A null result stops here without a toast and without hiding the empty view.
                    if (url == null) {
                        return
                    }
                    object : AsyncTask<Void, Void, String>() {
                        override fun doInBackground(vararg params: Void): String? {
                            // getRedirectUrl returns null when there is no redirect, and the
                            // address from the first task is used instead.
                            val redirectUrl = getRedirectUrl(url)
                            return redirectUrl ?: url
                        }

                        override fun onPostExecute(redirectUrl: String?) {
                            super.onPostExecute(redirectUrl)
                            var urlToLoad: String? = redirectUrl

                            if (redirectUrl != null && (redirectUrl.contains(".docx") || redirectUrl.contains(".doc") || redirectUrl.contains(".pdf")
                                            || redirectUrl.contains(".csv") || redirectUrl.contains(".xls") || redirectUrl.contains(".txt")
                                            || redirectUrl.contains(".xlsx") || redirectUrl.contains(".pptx") || redirectUrl.contains(".ppt") || redirectUrl.contains(".xlsb"))) {
                                // URLEncoder.encode without a charset uses the platform default,
                                // which is UTF-8 on Android.
                                urlToLoad = String.format("https://docs.google.com/gview?embedded=true&url=%s", URLEncoder.encode(redirectUrl))
                                webViewType = WebViewType.File
                                this@WebViewFragment.webview!!.settings.builtInZoomControls = true
                            }

                            if (redirectUrl == null) {
                                Toast.makeText(activity, getString(R.string.cannot_load_page), Toast.LENGTH_LONG).show()
                            } else {
                                // Does the same v2 login cookie clearing as the direct path, but
                                // tests the final address instead of the original one.
                                if (urlToLoad != null && urlToLoad.contains("/v2/login")) {
                                    CookieManager.getInstance().removeAllCookie()
                                }
                                if (urlToLoad != null) {
                                    this@WebViewFragment.webview!!.loadUrl(urlToLoad)
                                }
                                // Keeps File when it was set above; otherwise the page counts as a
                                // Link.
                                if (webViewType == null) {
                                    webViewType = WebViewType.Link
                                }
                            }
                            setShowEmptyView(false)
                        }
                    }.execute()
                }
            }.execute()
        }
        // Runs at once on every path, before either background task has finished.
        KeyboardHelper.hideSoftKeyboard(activity)
        return mView
    }

    fun evaluateTremendous(urStr: String) {
        if (redeemReward) {
            try {
                val query = URL(urStr).query
                if (query == null || query.isEmpty()) {
                    activity?.finish()
                }
            } catch (e: Exception) {

            }
        }
    }

    fun hasFinishedSurvey(url: String) : Boolean {

        if (urlAfterPageFinishedLoading !=null) {
            val finalRedirectedUrl = URL(urlAfterPageFinishedLoading)
            return !url.contains(finalRedirectedUrl.host)
        }
        return false
    }

    /**
     * pauseTimers affects every WebView in the process, not only this one; onResume undoes both
     * steps in reverse order.
     */
    override fun onPause() {
        super.onPause()
        webview?.onPause()
        webview?.pauseTimers()

    }

    override fun onResume() {
        super.onResume()
        webview?.resumeTimers()
        webview?.onResume()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Copies every argument and then writes the url field, so the savedInstanceState branch in
        // onCreateChildView finds the same keys.
        arguments?.let { savedInstanceState.putAll(it) }
        savedInstanceState.putString("url", url)

        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled pick or a missing intent sends null, which tells the WebView that no file
        // was chosen. Otherwise intent.data is sent as a one-element array.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            var results: Array<Uri>? = null

            if (resultCode == Activity.RESULT_OK && intent != null) {
                results = arrayOf(intent.data)
            }

            // Send the result to WebView.
            mFilePathCallback?.onReceiveValue(results)
            // Cleared so that the next chooser request has no earlier callback to close.
            mFilePathCallback = null
        }
    }

    private fun setupCookie(url: String) {
        val cookieManager = CookieManager.getInstance()
        val actualURL = URL(url)
        val lUrl = actualURL.protocol + "://" + actualURL.host
        val cookiesStore = QualeVioApi.getCookiesStore()

        val httpCookies = cookiesStore?.cookies
        for (cookie in httpCookies!!) {
            if (cookie.name.contains("JSESSION") && actualURL.host == cookie.domain) {
                Logger.i(TAG, "setting cookie: " + cookie.name)
                val cookieString = String.format("%s=%s", cookie.name, cookie.value)
                cookieManager.setCookie(lUrl, cookieString)
            }
        }

        cookieManager.setAcceptCookie(true)
    }

    override fun onReadFilePermissionRejected() {
    }

    override fun onCameraPermissionRejected() {
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
    }

    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
    }

    override fun setShowAttachmentsView(show: Boolean) {
    }

    /**
     * Created when the fragment object is constructed, with this fragment passed in as its view.
     */
    private val mAttachmentPresenter = AttachmentsPresenter(this)

    var webview: WebView? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var showedFileDialog = false
    var dismiss = false
    /**
     * Any non-null value turns off cookie copying in setupCookie and in both network lookups.
     */
    var footerPageType: FooterPageType? = null

    /**
     * Always returns false, so the caller handles the back press itself.
     */
    fun onBackPressed(): Boolean {
        return false
    }

    /**
     * NOTE: such a method makes a network http call.
     */
    fun getRedirectUrl(targetUrl: String): String? {
        // Sends one request to targetUrl and treats 301, 302, 303 and also 404 as redirects,
        // taking the Location header. Any other status, or any exception, leaves the result null.
        var redirectUrl: String? = null

        try {
            val url = URL(targetUrl)
            val connection = url.openConnection() as HttpURLConnection

            connection.readTimeout = 60000
            connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
            connection.doOutput = false
            val host = url.host
            // Unlike the first task's substring test, this compares hosts exactly, ignoring case,
            // and then sends every stored cookie joined by ";".
            val matchesFCURL = Uri.parse(ConfigHelper.getBaseUrl()).host.equals(host, true)
            if (matchesFCURL && footerPageType == null) {
                val cookieStore = QualeVioApi.getCookiesStore()
                connection.setRequestProperty("Cookie", TextUtils.join(";", cookieStore!!.cookies))
            }

            // This still takes effect because the connection is only opened when responseCode is
            // read below.
            connection.connectTimeout = 60000

            Logger.i(TAG, "Request URL ... $targetUrl")

            // Reading responseCode sends the request. With instanceFollowRedirects at its default,
            // HttpURLConnection follows redirects itself, so a 3xx status mostly gets here when it
            // cannot, such as a switch between http and https.
            val httpStatus = connection.responseCode
            val redirect = (httpStatus == HttpURLConnection.HTTP_MOVED_TEMP
                    || httpStatus == HttpURLConnection.HTTP_MOVED_PERM
                    || httpStatus == HttpURLConnection.HTTP_SEE_OTHER || httpStatus == HttpURLConnection.HTTP_NOT_FOUND)

            Logger.i(TAG, "Response Code ... $httpStatus")

            if (redirect) {
                // get redirect url from "location" header field
                val newUrl = connection.getHeaderField("Location")

                // get the cookie if need, for login
                val cookies = connection.getHeaderField("Set-Cookie")

                // open the new connnection again
                val redirectConnection = URL(newUrl).openConnection() as HttpURLConnection
                if (redirectConnection.url.host == host) {
                    redirectConnection.setRequestProperty("Cookie", cookies)
                }
                redirectConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
                redirectConnection.addRequestProperty("User-Agent", "Mozilla")

                // The result is the raw Location value. If the header is missing or relative,
                // URL(newUrl) throws first, and the method returns null.
                redirectUrl = newUrl
                Logger.i(TAG, "Redirect to URL : " + newUrl)
            }
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (redirectUrl != null && redirectUrl.replace("https://", "http://") == targetUrl) {
                if (redirectUrl.contains("https://")) {
                    redirectUrl = redirectUrl.replace("http://", "https://")
                }
                val secondConnection = URL(redirectUrl).openConnection() as HttpURLConnection
                // Automatic following is off so that this hop's own Location header can be read.
                secondConnection.instanceFollowRedirects = false

                if (Uri.parse(ConfigHelper.getBaseUrl()).host.equals(secondConnection.url.host, true)) {
                    val cookieStore = QualeVioApi.getCookiesStore()
                    secondConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieStore!!.cookies))
                }

                var secondHeaderUrl: String? = secondConnection.getHeaderField("Location")
                secondConnection.disconnect()
                // A Location pointing to another host is used as it is. Otherwise the https
                // address is resolved again by a recursive call, and a null from that call keeps
                // the current redirectUrl.
                if (secondHeaderUrl == null || URL(secondHeaderUrl).host == URL(redirectUrl).host) {
                    secondHeaderUrl = getRedirectUrl(redirectUrl)

                }

                if (secondHeaderUrl != null) {
                    redirectUrl = secondHeaderUrl
                }
                Logger.i(TAG, String.format("secondUrl: %s", secondHeaderUrl))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return redirectUrl
    }

    companion object {
        private val TAG = "WebViewFragment"
        private const val FILE_CHOOSER_REQUEST_CODE = 1

        /**
         * Sets only url, hasRequiredSurvey and htmlData; every other key falls back to its default
         * when onCreateChildView reads it.
         */
        fun newInstance(url: String?, hasRequiredSurvey: Boolean, htmlData: String?): WebViewFragment {
            val bundle = Bundle()
            bundle.putString("url", url)
            bundle.putBoolean("hasRequiredSurvey", hasRequiredSurvey)
            bundle.putString("htmlData", htmlData)

            val fragment = WebViewFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
