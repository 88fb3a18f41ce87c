/*
 * Opens web content from an activity by building Intents whose string extras are read by the
 * container activities: surveys, embedded HTML, ordinary pages and external browsers. Only the
 * survey launch checks read-only mode, and surveys and embeds start for a result with the
 * container's request code. loadJavascriptExitMethod then runs a completion script in the web view
 * to decide whether to finish with RESULT_OK, count the survey and log analytics. External links
 * prefer Chrome and fall back to the default browser or the first one found.
 */
package com.cyvotor.android.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.model.FooterPageType
import com.cyvotor.android.library.R
import com.cyvotor.android.web.GPDRWebContainerActivity
import com.cyvotor.android.web.WebContainerActivity
import com.cyvotor.android.web.WebViewFragment

class WebViewHelper {
    companion object {
        val TAG = WebViewHelper::class.java.simpleName

        /**
         * Shows a long toast and returns true in read-only mode; a caller must return early on
         * true.
         */
        private fun checkIfReadOnly(act: Activity): Boolean {
            return if (MyPreferences.readOnly) {
                Toast.makeText(act, act.getString(R.string.no_survey_only_read), Toast.LENGTH_LONG).show()
                true
            } else {
                false
            }
        }

        fun loadJavascriptExitMethod(
            activity: Activity,
            webView: WebViewFragment,
            contentLandingDisabled: Boolean,
            finishedSurvey: Boolean,
            webViewType: WebViewType?
        ) {
            // The script text comes from a string resource. evaluateJavascript hands back a
            // JSON-encoded result, so a boolean true arrives as "true", and the callback runs only
            // if the fragment's webview is non-null.
            val javascriptMethod = activity.resources.getString(R.string.java_script_complete_method)
            webView.webview?.evaluateJavascript(javascriptMethod) { s ->

                if (s != null) {
                    // finishedSurvey forces completion even when the script returns "false".
                    // Because the null check is outside it, a null result skips everything.
                    if (s.equals("true", ignoreCase = true) || finishedSurvey) {
                        Log.v(TAG, "javascript value = $s")
                        // Only when content landing is disabled is the activity's own intent sent
                        // back as result data with finishedSurvey set to true.
                        if (contentLandingDisabled) {
                            val intent = activity.intent
                            intent.putExtra("finishedSurvey", true)
                            activity.setResult(Activity.RESULT_OK, intent)
                            activity.finish()

                            // finish() does not stop this callback, so counting and logging still
                            // run for Survey pages. The fragment's url and webViewType must be
                            // non-null here.
                            if (webViewType == WebViewType.Survey) {
                                MyPreferences.incrementSurveysTaken()

                                FCApp.analyticsManager?.logEvent(
                                    EventDetails(EventName.FINISHED_SURVEY).withProperties(
                                        EventProperty.getWebViewEventProperties(
                                            webView.url!!,
                                            webView.webViewType!!
                                        )
                                    )
                                )
                            }

                        }

                    }
                }

            }
        }


        /**
         * A missing package throws NameNotFoundException, which maps to false, and a null
         * application also yields false.
         */
        private fun isChromeInstalled(): Boolean {
            return try {
                val packageInfo = FCApp.application?.packageManager?.getPackageInfo(
                    "com.android.chrome",
                    0
                )
                packageInfo != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Pins the intent to the browser marked default, else to the first match. When nothing
         * resolves, the package stays null and startActivity may throw, which openBrowser catches.
         */
        fun openBrowserAnyBrowser(activity: Activity, url: String) {
            val intent = Intent().setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(url))
            val defaultBrowser: ResolveInfo? = (FCApp.application?.packageManager?.queryIntentActivities(intent, 0))
                ?.let { list ->
                    list.firstOrNull { it.isDefault } ?: list.firstOrNull()
                }
            val packageName = defaultBrowser?.activityInfo?.packageName
            intent.setPackage(packageName)
            activity.startActivity(intent)
        }

        fun openBrowser(activity: Activity, url: String) {
            // Without Chrome any browser is tried, and any exception shows a toast.
            if (isChromeInstalled().not()) {
                try {
                    openBrowserAnyBrowser(activity, url)
                } catch (e: Exception) {
                    Toast.makeText(activity, "Sorry, Chrome must be installed!", Toast.LENGTH_LONG).show()
                }
                return
            }
            val openURL = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            openURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If the pinned Chrome activity is not found, the package is cleared and the system
            // picks a handler.
            openURL.setPackage("com.android.chrome")
            try {
                activity.startActivity(openURL)
            } catch (ex: ActivityNotFoundException) {
                // Chrome browser presumably not installed so allow user to choose instead
                openURL.setPackage(null)
                activity.startActivity(openURL)
            }
        }

        /**
         * A null redeemReward or viewReward adds no extra, so the container sees the key as absent
         * rather than false.
         */
        fun showWebsite(
            activity: Activity,
            url: String?,
            redeemReward: Boolean? = false,
            viewReward: Boolean? = false,
            isPost: Boolean = false
        ) {
            val intent = Intent(activity, WebContainerActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("isPost", isPost)
            redeemReward?.let { intent.putExtra("redeemReward", it) }
            viewReward?.let { intent.putExtra("viewReward", it) }
            activity.startActivity(intent)
        }

        fun showLightWebsite(activity: Activity, url: String?) {
            val intent = Intent(activity, WebContainerActivity::class.java)
            intent.putExtra("url", url)
            // Same container with a light flag, started without asking for a result.
            intent.putExtra("light", true)
            activity.startActivity(intent)
        }


        fun showWebsite(activity: Activity, footerPageType: FooterPageType, url: String?) {
            val intent = Intent(activity, WebContainerActivity::class.java)
            intent.putExtra("url", url)
            // The footer page type travels as its toString() name.
            intent.putExtra("footerPageType", footerPageType.toString())
            activity.startActivity(intent)
        }

        fun showSurvey(activity: Activity, surveyUrl: String?, dismiss: Boolean? = null) {
            // Read-only mode stops here, before anything is logged or launched.
            if (checkIfReadOnly(activity)) return
            Logger.i(TAG, String.format("showSurvey: %s", surveyUrl))
            val intent = Intent(activity, WebContainerActivity::class.java)
            intent.putExtra("url", URLHelper.constructUrlFromBaseUrl(surveyUrl))
            // A null dismiss becomes true. Starting for a result lets the finishedSurvey extra set
            // by loadJavascriptExitMethod come back to this activity.
            intent.putExtra("dismiss", dismiss ?: true)
            intent.putExtra("hasRequiredSurvey", true)
            intent.putExtra("webViewType", WebViewType.Survey.toString())
            activity.startActivityForResult(intent, WebContainerActivity.WEB_REQUEST_CODE)
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.OPENED_SURVEY))
        }


        fun showEmbedView(activity: Activity, htmlData: String?) {
            Logger.i(TAG, String.format("showEmbedView: %s", htmlData))
            val intent = Intent(activity, WebContainerActivity::class.java)
            // Passes raw HTML instead of a URL, and the full HTML is written to the log.
            intent.putExtra("htmlData", htmlData)
            intent.putExtra("hasRequiredSurvey", true)
            activity.startActivityForResult(intent, WebContainerActivity.WEB_REQUEST_CODE)
        }

        fun showGPDREmbedView(activity: Activity, htmlData: String?) {
            Logger.i(TAG, String.format("showEmbedView: %s", htmlData))
            // Targets the GPDR container with its own request code, so the two embed results can
            // be told apart. The log label still reads showEmbedView.
            val intent = Intent(activity, GPDRWebContainerActivity::class.java)
            intent.putExtra("htmlData", htmlData)
            intent.putExtra("hasRequiredSurvey", true)
            activity.startActivityForResult(intent, GPDRWebContainerActivity.GPDR_REQUEST_CODE)
        }
    }
}
