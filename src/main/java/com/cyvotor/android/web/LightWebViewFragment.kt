/*
 * Shows either a URL or an inline HTML string in a full-screen WebView, and lets a page's file
 * input take media through the attachments presenter. onCreateChildView reads the URL, HTML, type,
 * footer and survey flag from saved state or from the arguments built by newInstance. It then
 * configures the WebView, installs the clients and loads the HTML or the URL. The file chooser
 * stores the WebView's callback and sets showedFileDialog, and the dismiss listener or
 * onActivityResult later answers that callback with the picked URIs or with null. Back navigation,
 * pause and resume are passed on to the WebView.
 */
package com.cyvotor.android.web

import android.app.Activity
import android.graphics.Bitmap
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.FooterPageType
import com.cyvotor.android.attachments.AttachmentsConfig
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.helper.WebViewType
import com.cyvotor.android.library.R

import java.net.MalformedURLException
import java.net.URL

/**
 * Implements AttachmentView so that AttachmentsPresenter(this) can report to it, although the add,
 * remove, permission and visibility callbacks here do nothing.
 */
class LightWebViewFragment : FullScreenFragment(), AttachmentView {

    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {

    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
    }

    override fun onReadFilePermissionRejected() {
    }

    override fun onCameraPermissionRejected() {
    }

    val TAG = "WebViewFragment"
    lateinit var mView: View
    /**
     * Null until onCreateChildView runs; the back and lifecycle handlers check for null or use
     * safe calls, so they do nothing before then.
     */
    var webview: WebView? = null
    var url: String? = null
    var htmlData: String? = null
    /**
     * Read from the arguments, but forced to HTML_DATA whenever inline HTML is loaded.
     */
    var webViewType: WebViewType? = null
    var footerPageType: FooterPageType? = null
    var hasRequiredSurvey: Boolean = false

    /**
     * Set while a chooser opened by the page is waiting; onActivityResult sends null for an empty
     * or cancelled result only while this is true, then clears it.
     */
    private var showedFileDialog = false
    /**
     * Holds the callback the WebView passed for the current file input; the next chooser replaces
     * it.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Built with this fragment as its view; its selectedOption and attachments are read back after
     * the picker closes.
     */
    private var mAttachmentPresenter = AttachmentsPresenter(this)

    override fun onCreateChildView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.i(TAG, "WebViewFragment")
        mView = layoutInflater.inflate(R.layout.web_view, container, false)

        val mDismissButton = mView.findViewById(R.id.dismissButton) as Button?
        mDismissButton?.let {
            it.setOnClickListener { activity?.finish() }
        }
        // Saved state wins over the fragment arguments, and at least one of them must be present
        // or the `!!` below throws. Saved state holds "url", "htmlData" and the survey flag, so
        // after a restore the type and footer are null.
        var args = savedInstanceState
        if (args == null) {
            args = arguments
        }
        val b = args!!
        url = b.getString("url")
        val fpt = b.getString("footerPageType")
        if (fpt != null) {
            // valueOf throws IllegalArgumentException if the string names no FooterPageType
            // constant, and the same applies to WebViewType below.
            this.footerPageType = FooterPageType.valueOf(fpt)
        }
        Logger.i(TAG, String.format("URL:%s", url))
        htmlData = b.getString("htmlData")

        val webTypeString = b.getString("webViewType")
        if (webTypeString != null) {
            webViewType = WebViewType.valueOf(webTypeString)
        }
        hasRequiredSurvey = b.getBoolean("hasRequiredSurvey")

        // The cast throws if the layout has no WebView with this id.
        webview = mView.findViewById(R.id.webview) as WebView
        // JavaScript, DOM storage, file access and zoom controls are switched on, and the page
        // opens at 250 percent scale.
        webview!!.settings.javaScriptEnabled = true
        webview!!.settings.loadWithOverviewMode = true
        webview!!.settings.pluginState = WebSettings.PluginState.ON
        webview!!.settings.javaScriptCanOpenWindowsAutomatically = true
        webview!!.settings.allowFileAccess = true
        webview!!.settings.useWideViewPort = true
        webview!!.settings.domStorageEnabled = true
        webview!!.settings.loadWithOverviewMode = true
        webview!!.settings.builtInZoomControls = true
        webview!!.settings.allowFileAccess = true
        webview!!.setInitialScale(250)
        webview!!.settings.defaultZoom = WebSettings.ZoomDensity.CLOSE

        webview!!.webChromeClient = object : WebChromeClient() {

            // Lets the user pick images for a file input in the page
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                mFilePathCallback = filePathCallback
                showedFileDialog = true
                // Videos and documents are turned off in this config before it goes to the
                // presenter.
                var config = AttachmentsConfig()
                config.enableTakingVideos = false
                config.enableloadingDocs = false
                // If the dialog closes without an option being chosen, null tells the WebView that
                // the choice was cancelled.
                mAttachmentPresenter.dialogDismissListener = DialogInterface.OnDismissListener {
                    if (!mAttachmentPresenter.selectedOption) {
                        mFilePathCallback?.onReceiveValue(null)
                    }
                }
                mAttachmentPresenter.onAttachMediaClicked(AttachmentDestination.WebView, config)
                // Returning true tells the WebView that this fragment handles the chooser and will
                // answer the callback.
                return true

            }
        }

        webview!!.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.i(WebViewHelper.TAG, "onPageStarted")
            }

            override fun onPageFinished(view: WebView, url: String?) {
                Log.i(WebViewHelper.TAG, "onPageFinished")
                // A load that finishes after the activity is destroyed returns early, so the empty
                // view is left alone.
                if (activity != null && activity!!.isDestroyed) {
                    return
                }
                setShowEmptyView(false)
                super.onPageFinished(view, url)
            }

        }

        // Inline HTML takes priority. url is loaded only when htmlData is null, and it must then
        // be non-null or the `!!` throws.
        if (htmlData != null) {
            // Only the exact attributes width="560" and height="315" are doubled, to 1120 and 630;
            // any other size text is left unchanged.
            htmlData = htmlData!!.replace("width=\"560\"", "width=\"1120\"")
            htmlData = htmlData!!.replace("height=\"315\"", "height=\"630\"")
            // With a null base URL, relative links in the HTML have no base to resolve against.
            webview!!.loadDataWithBaseURL(null, htmlData!!, "text/html", "UTF-8", null)
            webViewType = WebViewType.HTML_DATA
        } else {
            webview!!.loadUrl(url!!)
        }

        KeyboardHelper.hideSoftKeyboard(activity)

        return mView
    }

    /**
     * Returns true when the WebView had history and stepped back one page. It returns false when
     * there is no history or no view yet.
     */
    fun onBackPressed(): Boolean {
        if (this@LightWebViewFragment.webview != null) {
            if (this@LightWebViewFragment.webview!!.canGoBack()) {
                this@LightWebViewFragment.webview!!.goBack()
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // pauseTimers stops JavaScript timers for every WebView in the process, not only this one.
        webview?.onPause()
        webview?.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        // Timers resume before the WebView itself, which is the reverse of the order in onPause.
        webview?.resumeTimers()
        webview?.onResume()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The URL, HTML data and survey flag survive recreation; the other fields are read back as null.
        savedInstanceState.putString("url", url)
        savedInstanceState.putString("htmlData", htmlData)
        savedInstanceState.putBoolean("hasRequiredSurvey", hasRequiredSurvey)
        super.onSaveInstanceState(savedInstanceState)
    }

    companion object {
        private val TAG = "WebViewFragment"

        /**
         * Sets only the URL, survey flag and HTML, so type and footer are null for a fragment made
         * here.
         */
        fun newInstance(url: String?, hasRequiredSurvey: Boolean, htmlData: String?): LightWebViewFragment {
            val b = Bundle()
            b.putString("url", url)
            b.putBoolean("hasRequiredSurvey", hasRequiredSurvey)
            b.putString("htmlData", htmlData)
            val f = LightWebViewFragment()
            f.arguments = b
            return f
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful result passes the picked files on. A cancelled picker answers a pending
        // chooser with null.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The presenter fills its attachments list from the result before that list is
                // read below.
                mAttachmentPresenter.onActivityResult(requestCode, resultCode, data)
                if (mAttachmentPresenter.attachments != null && !mAttachmentPresenter.attachments.isEmpty()) {
                    // The picked files are turned into URIs and given to the page as one array.
                    var results = AttachmentsHelper.getUrisFromFiles(mAttachmentPresenter.attachments)
                    mFilePathCallback?.onReceiveValue(results.toTypedArray())

                    showedFileDialog = false
                } else if (showedFileDialog) {
                    mFilePathCallback?.onReceiveValue(null)
                    showedFileDialog = false
                }
            } catch (e: Exception) {
                // Any exception while handling the result is printed and not rethrown.
                e.printStackTrace()
            }
        } else if (showedFileDialog) {
            mFilePathCallback?.onReceiveValue(null)
            showedFileDialog = false
        }
    }

    override fun setShowAttachmentsView(show: Boolean) {
    }
    @Throws(MalformedURLException::class)
    private fun setupCookie(urlString: String) {
        val cookieManager = CookieManager.getInstance()
        val url = URL(urlString)
        val source = url.protocol + "://" + url.host
        val cookieStore = QualeVioApi.cookiesStore
        val cookies = cookieStore?.cookies
        for (cookieStr in cookies!!) {
            if (cookieStr.name.contains("JSESSION")) {
                Logger.i(TAG, "setting cookie: " + cookieStr.name)
                cookieManager.setCookie(source, String.format("%s=%s", cookieStr.name, cookieStr.value))
            }

        }
        cookieManager.setAcceptCookie(true)
    }
}
