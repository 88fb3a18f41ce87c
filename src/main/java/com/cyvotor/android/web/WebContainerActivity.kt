/*
 * Hosts a web fragment, using LightWebViewFragment when light is set and WebViewFragment
 * otherwise. Fields restored in onRetrievedOnSavedInstance feed getFragment and
 * getFragmentArguments. A back press reports a cancelled result and posts the reward events on the
 * bus.
 */
package com.cyvotor.android.web

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.RedeemRewardWebViewBackListenerEvent
import com.cyvotor.android.events.ViewRewardWebViewBackListenerEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.library.R

open class WebContainerActivity : FragmentContainerActivity() {

    /**
     * This activity has no layout or presenter of its own, so both return null to the base class.
     */
    override fun getResourceLayout(): Int? = null

    override fun getPresenter(): BasePresenter? = null

    private var url: String? = null
    /** After a restore getFragment is not called; the fragment the FragmentManager brought back is used. */
    var webFragment: Fragment? = null
        get() = field ?: supportFragmentManager.findFragmentById(R.id.fragment)
    private var htmlData: String? = null
    private var dismiss: Boolean = false
    private var hasRequiredSurvey: Boolean = false
    private var viewReward = false
    private var redeemReward = false
    private var isPost: Boolean = false
    /**
     * Read only from saved state, with false as the default; it decides which fragment class
     * getFragment creates.
     */
    private var light: Boolean = false

    override fun getFragment(): Fragment {
        // The new fragment is stored in webFragment, so the getter returns it without asking the
        // FragmentManager.
        webFragment = if (light)
            LightWebViewFragment.newInstance(url, hasRequiredSurvey, htmlData)
        else
            WebViewFragment.newInstance(url, hasRequiredSurvey, htmlData)
        return webFragment!!
    }

    private var webViewType: String? = null
    private var footerPageType: String? = null

    /**
     * Packs the same keys that onRetrievedOnSavedInstance reads, except light.
     */
    override fun getFragmentArguments(): Bundle {
        val b = Bundle()
        b.putString("url", url)
        b.putString("htmlData", htmlData)
        b.putBoolean("dismiss", dismiss)
        b.putBoolean("hasRequiredSurvey", hasRequiredSurvey)
        b.putString("webViewType", webViewType)
        b.putString("footerPageType", footerPageType)
        b.putBoolean("redeemReward", redeemReward)
        b.putBoolean("viewReward", viewReward)
        b.putBoolean("isPost", isPost)
        return b
    }

    /**
     * A null bundle leaves every field at its default, so light is false and WebViewFragment is
     * used. light, redeemReward and viewReward also read as false when their keys are missing.
     */
    override fun onRetrievedOnSavedInstance(onSavedInstance: Bundle?) {
        if (onSavedInstance != null) {
            url = onSavedInstance.getString("url")
            htmlData = onSavedInstance.getString("htmlData")
            webViewType = onSavedInstance.getString("webViewType")
            footerPageType = onSavedInstance.getString("footerPageType")
            hasRequiredSurvey = onSavedInstance.getBoolean("hasRequiredSurvey")
            dismiss = onSavedInstance.getBoolean("dismiss")
            isPost = onSavedInstance.getBoolean("isPost")
            light = onSavedInstance.getBoolean("light", false)
            redeemReward = onSavedInstance.getBoolean("redeemReward", false)
            viewReward = onSavedInstance.getBoolean("viewReward", false)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // RESULT_CANCELED is set after super.onBackPressed. After that, one event is posted for
        // each reward flag that is set, so both events can be posted.
        setResult(RESULT_CANCELED)
        if (redeemReward)
            BusProvider.post(RedeemRewardWebViewBackListenerEvent())
        if (viewReward)
            BusProvider.post(ViewRewardWebViewBackListenerEvent())
    }

    companion object {
        /**
         * This is the request code callers use when starting this activity for a result. It
         * differs from ActivityDetailPresenter.CHILD_ACTIVITY_REQUEST_CODE (1).
         */
        val WEB_REQUEST_CODE = 11
    }
}
