/*
 * Routes incoming deep links to HomeActivity screens, to a login flow or to WebViewHelper.
 * processLink sends links containing smslink.example to processSMSLink, which calls the
 * smsCallback endpoint and checks the stored user and community before dispatching on the campaign
 * type. Every other link goes to processEmailLink, which unwraps the destination and checks its
 * community. Both may end in resolveLink, which scans path segments and calls a linkTo method that
 * either runs a private launch helper or sends the user to login. Passwordless tokens go through
 * preAuthEmailToken and then loginWithToken, and the companion vars are shared process-wide.
 */
package com.cyvotor.android.helper

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.PreLogin
import com.cyvotor.android.api.model.SMSCampaign
import com.cyvotor.android.api.model.SMSCampaignType
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.events.FailedLoginEvent
import com.cyvotor.android.helper.UserHelper.Companion.isUserLoggedIn
import com.cyvotor.android.helper.UserHelper.Companion.processPreLoginSettings
import com.cyvotor.android.helper.UserHelper.Companion.silentlyLogoutUser
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.push.PushNotificationHelper
import java.net.URL
import java.net.URLDecoder
import java.util.Date
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Holds only a companion object, so every member is called as DeepLinkHelper.name, and its var
 * fields keep one value for the whole process rather than one per caller.
 */
class DeepLinkHelper {
    companion object {
        private val TAG = DeepLinkHelper::class.java.simpleName

        /**
         * Request code given to startActivityForResult by launchActivity, launchRewards,
         * launchTopics, launchSupport, launchDeltaTesting and launchNotifications.
         */
        val DEEP_LINK_ACTIVITY_CODE = 1347
        /**
         * Request code used by launchCategory, launchCategories, launchAnnouncements,
         * launchMyActivities, launchMyProfile, launchEditProfile and both delta-testing launchers
         * (issue and project).
         */
        val DEEP_LINK_CATEGORY_CODE = 1348
        /**
         * Request code used only by launchTopic.
         */
        val DEEP_LINK_TOPIC_CODE = 1349
        val CONTAINER_LOGIN_CODE = 50

        /**
         * Set to true by resolveLink when it meets a passwordless segment, and set back to false
         * at the start of preAuthEmailToken, which that same call path reaches through
         * magicLinkToLogin.
         */
        var isComingFromBranch = false
        /**
         * Maps each link handed to resolveLink, after getDestinationLink, to whether a route for
         * it ran. resolveLink first stores false, then most route branches overwrite it with true.
         * No entry is removed by the code here, so the map grows with each distinct link.
         */
        var processedUrls = HashMap<String, Boolean>()
        /**
         * Community id taken from the preLogin reply in processEmailLink. linkToActivity saves it
         * with the content id when it must send the user to login first. It starts empty and keeps
         * its last value across links.
         */
        var communityIdDeepLinkingTo = ""

        /**
         * Hands the link to WebViewHelper.showLightWebsite and then finishes the calling activity,
         * so the deep-link screen is removed from the back stack.
         */
        fun openBrowser(activity: Activity, link: String) {
            WebViewHelper.showLightWebsite(activity, link)
            activity.finish()
        }

        /**
         * Shows a dialog offering to open the link in an external app through an ACTION_VIEW
         * intent; the activity stays open until the user taps the dialog's only button.
         */
        fun openBrowserWithError(activity: Activity, link: String) {
            val baseActivity = activity as BaseActivity
            val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
            // Not cancelable and with only a positive button, so back presses and outside taps
            // cannot dismiss it.
            builder.setCancelable(false)
                    .setMessage(activity.getString(R.string.this_link_cannot_be_opened_in_this))
                    .setPositiveButton(activity.getString(R.string.open_with_browser)) { _, _ ->
                        activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                        // Finishes the activity one second after starting the viewer rather than
                        // at once; the Handler binds to the looper of the thread running the click
                        // callback, which is the main thread.
                        Handler().postDelayed({ activity.finish() }, 1000)
                    }.create().show()
        }

        /**
         * Unwraps a tracking link to the address it points at. If a destination query parameter
         * exists, its value is used, and if that value is itself a URL with a d parameter, the d
         * value wins. A link with no destination parameter is returned unchanged.
         */
        fun getDestinationLink(link: String): String {
            var destinationLink: String? = Uri.parse(link).getQueryParameter("destination")
            if (destinationLink != null) {
                // A nested d parameter inside the destination URL takes precedence; when it is
                // absent the destination itself is kept.
                destinationLink = Uri.parse(destinationLink).getQueryParameter("d") ?: destinationLink
            }
            // URLDecoder turns any plus sign in the value into a space and expands remaining
            // percent escapes; with no destination the original link comes back untouched.
            return if (destinationLink != null) URLDecoder.decode(destinationLink) else link
        }

        /**
         * Picks the SMS or email route by a plain substring test on the whole URL, so the marker
         * may sit in the host, path or query.
         */
        fun processLink(activity: BaseActivity, url: String) {
            if (url.contains("smslink.example")) {
                processSMSLink(activity, url)
            } else {
                processEmailLink(activity, url)
            }
        }

        /**
         * Builds the in-app content URL for an ACTIVITY campaign. For modContentId 42 it yields
         * the base URL followed by /member/v2/content/42, which resolveLink routes through its
         * content segment to linkToActivity with id 42.
         */
        fun buildActivityURLFromSMSCampaign(smsCampaign: SMSCampaign): String {
            return String.format("%s/member/v2/content/%s", ConfigHelper.getBaseUrl(), smsCampaign.modContentId)
        }

        /**
         * Expects a path of at least three segments, with the id in the second and the token in
         * the third. For the path /s/7/abc it sends id 7 and token abc. A shorter path throws
         * IndexOutOfBoundsException before any request is made.
         */
        fun processSMSLink(activity: BaseActivity, url: String) {
            val segments = Uri.parse(url).pathSegments
            val id = segments[1]
            val token = segments[2]

            // Results are observed on the main thread because the handlers show dialogs and toasts
            // and start activities.
            QualeVioApi.getQualeVioEndpoints(ConfigHelper.getPreLoginUrl())
                    .smsCallback(java.lang.String.format("/sms/callback?id=%s&token=%s", id, token)
                    ).observeOn(AndroidSchedulers.mainThread()).subscribe({
                        // A null campaign ends the handler silently, with no dialog and no
                        // navigation.
                        if (it == null) {
                            return@subscribe
                        }
                        // The campaign must belong to the stored user; otherwise a dialog explains
                        // the mismatch, and its button goes home.
                        var userId = MyPreferences.getUserId()
                        if (it.userId != userId) {
                            showWrongUserlert(activity)
                            return@subscribe
                        }
                        // The same local variable is reused to hold the stored community id. A
                        // campaign from another community offers logout with a null URL, so
                        // nothing is opened after logging out.
                        userId = MyPreferences.getCommunityId()
                        if (it.communityId != userId) {
                            showLogoutConfirmAlert(activity, null)
                            return@subscribe
                        }
                        // Each handled campaign type navigates first and then logs an SMS_LINK
                        // event tagged with its link kind; any other type does nothing.
                        when (it.redirectAction) {
                            SMSCampaignType.ACTIVITY -> {
                                resolveLink(activity, buildActivityURLFromSMSCampaign(it))
                                FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SMS_LINK)
                                        .withProperties(arrayListOf(EventProperty.getDeepLinkProperties(EventProperty.ACTIVITY_LINK)))
                                )
                            }
                            SMSCampaignType.HOME -> {
                                goHome(activity)
                                FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SMS_LINK)
                                        .withProperties(arrayListOf(EventProperty.getDeepLinkProperties(EventProperty.HOME_LINK)))
                                )
                            }
                            SMSCampaignType.COMMUNICATION_SETTING -> {
                                goToPushSettings(activity)
                                FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SMS_LINK)
                                        .withProperties(arrayListOf(EventProperty.getDeepLinkProperties(EventProperty.SETTINGS_LINK)))
                                )
                            }
                            else -> {
                            }
                        }
                    }, {
                        // On a failed request the user sees a toast, and the raw SMS URL is shown
                        // through openBrowser, which also finishes the activity.
                        Toast.makeText(activity, activity.getString(R.string.dialog_alert_title), Toast.LENGTH_LONG).show()
                        openBrowser(activity, url)
                    })
        }

        /**
         * Substring test: null is never a recruitment link; otherwise either a /recruitment/ path
         * piece or recruitmentCode anywhere in the string counts.
         */
        fun isRecruitmentLink(destinationLink: String?): Boolean {
            return destinationLink != null && (destinationLink.contains("/recruitment/")
                    || destinationLink.contains("recruitmentCode"))
        }

        /**
         * True means the link has no in-app route and should be shown as a web page. It returns
         * false for null and for any link containing one of the listed fragments as a plain
         * substring. For example, a path /member/v2/content/5 gives false, while /about matches
         * none of them and gives true.
         */
        fun shouldBeOpenedByWeb(destinationLink: String?): Boolean {
            return destinationLink != null && !(destinationLink.contains("/mobile/passwordless")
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
                            || destinationLink.contains("/member/v2/profile/rewards")
                            || destinationLink.contains("/member/v2/categories")
                            || destinationLink.contains("/member/v2/announcements")
                            || destinationLink.contains("/messaging/support")
                            || destinationLink.contains("/profile/activities")
                            || destinationLink.contains("/accountQuestions")
                            || destinationLink.contains("/profileQuestions")
                            || destinationLink.contains("/userContentModule")
                            || destinationLink.contains("/topics")
                            || destinationLink.contains("/home")
                            || destinationLink.contains("/topic")
                            || destinationLink.contains("/deltaTesting")
                            || destinationLink.contains("/subscriptionSettings")
                            || destinationLink.contains("/FAQ"))
        }

        /**
         * Order matters. Recruitment links go to the browser dialog before any login check.
         * Logged-out users resolve the original url rather than the destination, since resolveLink
         * unwraps it itself. Web-only links are shown before any network call.
         */
        fun processEmailLink(activity: BaseActivity, url: String) {
            val destinationLink = getDestinationLink(url)

            if (isRecruitmentLink(destinationLink)) {
                openBrowserWithError(activity, destinationLink)
                return
            }

            if (!isUserLoggedIn()) {
                resolveLink(activity, url)
                return
            }

            if (shouldBeOpenedByWeb(destinationLink)) {
                openBrowser(activity, destinationLink)
                return
            }

            QualeVioApi.run {
                QualeVioApi.getQualeVioEndpoints("https://" + URL(destinationLink).host).preLogin()
            }.subscribe({
                        // The community id is remembered even when it matches the stored one, so
                        // linkToActivity can save it if a login is needed later.
                        if (it.data?.community != null) {
                            communityIdDeepLinkingTo = it.data?.community?.id!!.toString()
                        }
                        // A community different from the stored one stops routing and asks the
                        // user to log out; after logout the destination is resolved again.
                        if (it.data?.community != null && it.data?.community?.id.toString() != MyPreferences.getCommunityId()) {
                            showLogoutConfirmAlert(activity, destinationLink)
                            return@subscribe
                        }
                        // A matching or missing community resolves the destination directly, and a
                        // failed preLogin call also falls through to resolveLink rather than
                        // blocking the link.
                        resolveLink(activity, destinationLink)
                    }, { error -> resolveLink(activity, destinationLink) })
        }

        /**
         * Shown when an SMS campaign belongs to another user; dismissing it leaves the link
         * unresolved and goes home via goHome.
         */
        fun showWrongUserlert(activity: BaseActivity) {
            activity.showAlertDialogWithDismiss(activity.getString(R.string.dialog_alert_title)
                    , activity.getString(R.string.dialog_wrong_user_alert),
                    DialogInterface.OnClickListener { _, _ -> goHome(activity) })
        }

        /**
         * Logout is silent, and when a URL is given that link is resolved right after. Cancel only
         * closes the dialog, leaving the link unrouted.
         */
        fun showLogoutConfirmAlert(activity: BaseActivity, url: String?) {
            activity.showAlertDialogWithTwoOptions(activity.getString(R.string.dialog_logout_alert),
                    activity.getString(R.string.log_out), activity.getString(R.string.cancel),
                    DialogInterface.OnClickListener { _, _ ->
                        silentlyLogoutUser()
                        if (url != null)
                            resolveLink(activity, url)
                          },
                    DialogInterface.OnClickListener { _, _ -> })
        }

        /**
         * Error dialog whose dismiss button runs launchHomeActivity, which logs in again with
         * stored credentials before opening home.
         */
        fun showUnresolvableLink(activity: BaseActivity) {
            activity.showAlertDialogWithDismiss(activity.getString(R.string.dialog_alert_title)
                    , activity.getString(R.string.error_resolving_link),
                    DialogInterface.OnClickListener { _, _ -> launchHomeActivity(activity) })
        }

        /**
         * Same login gate as the other linkTo methods, but it logs a DEEP_LINK analytics event
         * only on the logged-in path. It then starts HomeActivity without finishing the caller or
         * asking for a result.
         */
        fun linkToMemberForum(activity: BaseActivity, id: String) {
            if (isUserLoggedIn()) {
                FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.DEEP_LINK)
                        .withProperties(arrayListOf(EventProperty.getDeepLinkProperties(EventProperty.ACTIVITY_LINK)))
                )
                launchMemberForumActivity(activity, id)
            } else {
                // Logged-out users are sent to login, and the forum content id is not kept by this
                // code.
                activity.login()
            }
        }

        /**
         * As in the other linkTo methods without saved state, the screen opens only for a
         * logged-in user; otherwise login is shown and the requested screen is dropped.
         */
        fun linkToCategories(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchCategories(activity)
            } else {
                activity.login()
            }
        }

        fun linkToAnnouncements(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchAnnouncements(activity)
            } else {
                activity.login()
            }
        }

        fun linkToMyActivities(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchMyActivities(activity)
            } else {
                activity.login()
            }
        }

        fun linkToMyProfile(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchMyProfile(activity)
            } else {
                activity.login()
            }
        }

        fun linkToMyEditProfile(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchEditProfile(activity)
            } else {
                activity.login()
            }
        }

        fun linkToSupport(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchSupport(activity)
            } else {
                activity.login()
            }
        }

        /**
         * The only linkTo method that keeps its target across a login: the content id and the
         * community id from processEmailLink are saved before the login screen is shown.
         */
        fun linkToActivity(activity: BaseActivity, id: String) {
            if (isUserLoggedIn()) {
                launchActivity(activity, id)
            } else {
                // communityIdDeepLinkingTo may still be empty here, or may hold a value from an
                // earlier link, because only processEmailLink's preLogin reply sets it.
                MyPreferences.saveActivityToLaunch(id, communityIdDeepLinkingTo)
                activity.login()
            }
        }

        /**
         * Runs regardless of login state: logs a MAGIC_LINK deep-link event and starts the token
         * exchange.
         */
        fun magicLinkToLogin(activity: BaseActivity, token: String) {
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.DEEP_LINK)
                    .withProperties(arrayListOf(EventProperty.getDeepLinkProperties(EventProperty.MAGIC_LINK)))
            )
            preAuthEmailToken(activity, token)
        }

        fun linkToCategory(activity: BaseActivity, categoryId: String) {
            if (isUserLoggedIn()) {
                launchCategory(activity, categoryId)
            } else {
                activity.login()
            }
        }

        fun linkToRewards(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchRewards(activity)
            } else {
                activity.login()
            }
        }

        fun linkToTopics(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchTopics(activity)
            } else {
                activity.login()
            }
        }

        fun linkToDeltaTesting(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchDeltaTesting(activity)
            } else {
                activity.login()
            }
        }

        fun linkToDeltaTestingProject(activity: BaseActivity, issueId: String) {
            if (isUserLoggedIn()) {
                launchDeltaTestingProjectId(activity, issueId)
            } else {
                activity.login()
            }
        }

        fun linkToDeltaTestingIssue(activity: BaseActivity, issueId: String) {
            if (isUserLoggedIn()) {
                launchDeltaTestingIssueId(activity, issueId)
            } else {
                activity.login()
            }
        }

        fun linkToNotifications(activity: BaseActivity) {
            if (isUserLoggedIn()) {
                launchNotifications(activity)
            } else {
                activity.login()
            }
        }

        fun linkToTopic(activity: BaseActivity, topicId: String) {
            if (isUserLoggedIn()) {
                launchTopic(activity, topicId)
            } else {
                activity.login()
            }
        }

        /**
         * Routes one link by scanning the segments of its URL path from left to right; the first
         * recognised segment picks the screen and ends the method. Example: the path
         * /member/v2/content/123 splits into empty, member, v2, content and 123. The first four do
         * not match, so content at index 3 calls linkToActivity with 123 and returns. If no
         * segment matches and no passwordless segment was seen, the original link goes to
         * openBrowser.
         */
        fun resolveLink(activity: BaseActivity, link: String) {
            val destinationLink= getDestinationLink(link)

            // Checked again here because logged-out links, SMS campaigns and the logout dialog
            // reach resolveLink without passing processEmailLink's own check.
            if (shouldBeOpenedByWeb(destinationLink)) {
                openBrowser(activity, destinationLink)
                return
            }

            // Marked false up front; each branch that counts as a full route turns it to true.
            processedUrls[destinationLink ?: link] = false
            var launched = false
            // URL.path drops the host, query and fragment, so only path segments are compared, and
            // the leading slash yields an empty first segment. A string that java.net.URL cannot
            // parse throws MalformedURLException.
            val path = URL(destinationLink ?: link).path
            // Inside forEachIndexed, return@forEachIndexed only skips to the next segment, while
            // the plain return below leaves resolveLink entirely.
            path.split("/").forEachIndexed { index, s ->
                Logger.i(TAG, "forEachIndexed: $index, $s")
                // A passwordless login does not stop the scan of the remaining segments
                if (s == "passwordless") {
                    // Example: /mobile/passwordless/login/abc splits into empty, mobile,
                    // passwordless, login and abc, so index 2 gives token abc. A path ending
                    // sooner throws IndexOutOfBoundsException.
                    isComingFromBranch = true
                    // The token sits two segments after "passwordless"
                    val passwordlessToken = path.split("/")[index + 2]
                    Logger.i(TAG, "PasswordLessToken received")
                    magicLinkToLogin(activity, passwordlessToken)
                    // The launched check below is skipped for this segment, since passwordless
                    // falls to the else branch of the when. A later matching segment would also
                    // route and then return.
                    launched = true
                }
                when (s) {
                    "userContentModule" -> {
                        // Every id route takes the very next segment, so a path ending at the
                        // keyword throws IndexOutOfBoundsException.
                        val contentId = path.split("/")[index + 1]
                        Logger.i(TAG,"ContentId: $contentId")
                        linkToMemberForum(activity, contentId)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "content" -> {
                        val contentId = path.split("/")[index + 1]
                        Logger.i(TAG, "ContentId: $contentId")
                        linkToActivity(activity, contentId)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "category" -> {
                        val categoryId = path.split("/")[index + 1]
                        Logger.i(TAG,"CategoryId: $categoryId")
                        linkToCategory(activity, categoryId)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "topic" -> {
                        val topicId = path.split("/")[index + 1]
                        Logger.i(TAG, "TopicId: $topicId")
                        linkToTopic(activity, topicId)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "tickets" -> {
                        // Ticket lists read the project id from the id query parameter, defaulting
                        // to an empty string.
                        val projectId = Uri.parse(destinationLink ?: link).getQueryParameter("id") ?: ""
                        // Splitting on ticketId around a #ticketId= fragment leaves =value in the
                        // second piece. For tickets?id=7#ticketId=42 the pieces are tickets?id=7#
                        // and =42, and dropping the first character gives 42.
                        val segements = (destinationLink ?: link).split("ticketId")
                        if ((destinationLink ?: link).contains("#ticketId=")) {
                            val ticketId = segements[1].substring(1)
                            linkToDeltaTestingIssue(activity, ticketId)
                            launched = true
                        } else {
                            // Without a ticket fragment the project view opens; of the two tickets
                            // branches, only this one marks the link as processed.
                            linkToDeltaTestingProject(activity, projectId)
                            processedUrls[destinationLink ?: link] = true
                            launched = true
                        }
                    }
                    "ticket" -> {
                        // Single-ticket links carry the id in the ticketId query parameter; a
                        // missing parameter passes an empty string on.
                        val ticketId = Uri.parse(destinationLink ?: link).getQueryParameter("ticketId") ?: ""
                        linkToDeltaTestingIssue(activity, ticketId)
                        launched = true
                    }
                    "deltaTesting" -> if (!path.split("/").contains("tickets") && !path.split("/").contains("ticket")) {
                        // The overview opens only when the path has no tickets or ticket segment;
                        // otherwise this segment is skipped so the later segment decides.
                        linkToDeltaTesting(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    } else return@forEachIndexed
                    "home" -> {
                        // home goes through launchHomeActivity, which logs in again with stored
                        // credentials instead of checking isUserLoggedIn.
                        launchHomeActivity(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "categories" -> {
                        linkToCategories(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "topics" -> {
                        linkToTopics(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "rewards" -> {
                        linkToRewards(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "notifications" -> {
                        linkToNotifications(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "accountQuestions" -> {
                        linkToMyEditProfile(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "profileQuestions" -> {
                        linkToMyProfile(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "activities" -> {
                        linkToMyActivities(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "announcements" -> {
                        linkToAnnouncements(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "support" -> {
                        linkToSupport(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    "subscriptionSettings" -> {
                        // Not login-gated: HomeActivity restarts in a fresh task with the
                        // communication-settings flag, and the caller finishes.
                        goToCommunicationSettings(activity)
                        launched = true
                        processedUrls[destinationLink ?: link] = true
                    }
                    else -> return@forEachIndexed
                }
                // Reached only when a when branch ran to its end, so the first matched route ends
                // resolveLink and later segments are ignored.
                if (launched) return
            }

            // launched stays false only when no segment matched and no passwordless segment was
            // seen; the original link, not the unwrapped destination, is opened.
            if (!launched) {
                openBrowser(activity, link)
            }
        }

        /**
         * Clears the task, restarts HomeActivity with goToPushNotificationSettings set and
         * finishes the caller; goToSettings and goToCommunicationSettings below follow the same
         * pattern with their own extra.
         */
        internal fun goToPushSettings(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.putExtra("goToPushNotificationSettings", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            activity.finish()
        }

        private fun goToSettings(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.putExtra("goToSettings", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            activity.finish()
        }

        private fun goToCommunicationSettings(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.putExtra("goToCommunicationSettings", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            activity.finish()
        }

        /**
         * Same clear-task restart with isComingFromLogin set; it also reports RESULT_OK, so a
         * caller that started this activity for a result sees success.
         */
        internal fun goHome(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.putExtra("isComingFromLogin", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        /**
         * Exchanges a passwordless token for a secret token. A reply without error continues in
         * loginWithToken. A reply whose error message contains Token already used shows login with
         * a link-expired toast, and any other error reply shows login with an invalid-login toast.
         */
        fun preAuthEmailToken(activity: BaseActivity, token: String) {
            // Cleared here, right after resolveLink set it on the way in.
            isComingFromBranch = false
            // The request runs on the io scheduler, and the reply is handled on the main thread
            // because the handlers show toasts and screens.
            QualeVioApi.getQualeVioEndpoints(ConfigHelper.getBaseUrl())
                    .preAuth(FCApp.mDeviceId!!, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (!it.error) {
                            loginWithToken(activity, it.data?.secretToken?.token!!)
                        } else if (it.errorMessage != null && it.errorMessage?.contains("Token already used") == true) {
                            activity.login()
                            Toast.makeText(activity, activity.getString(R.string.link_expired), Toast.LENGTH_LONG).show()
                        } else {
                            activity.login()
                            Toast.makeText(activity, activity.getString(R.string.invalid_login), Toast.LENGTH_LONG).show()
                        }
                    }, {
                        // Only a failed request, not an error reply, increments the failed-login
                        // counter and posts FailedLoginEvent on the bus.
                        MyPreferences.incrementNumberOfNumberOfFailedLogins()
                        BusProvider.post(FailedLoginEvent())
                        activity.login()
                        Toast.makeText(activity, activity.getString(R.string.invalid_login), Toast.LENGTH_LONG).show()
                    })
        }

        /**
         * Observable.concat subscribes to containerLogin only after preLogin completes. The same
         * onNext handler therefore sees the preLogin reply first and the login reply second,
         * telling them apart by whether data is a PreLogin.
         */
        fun loginWithToken(activity: Activity, token: String) {
            Observable.concat(QualeVioApi.getEndpoints().preLogin()
                    , QualeVioApi.getEndpoints().containerLogin(token))
                    .subscribe({
                        if (it.data is PreLogin) {
                            processPreLoginSettings(it.data as PreLogin)
                        } else {
                            // The token passed in, not a value from the reply, is stored as the
                            // security token; launchHomeActivity uses it for containerLogin when
                            // no username and password are stored.
                            MyPreferences.saveSecurityToken(token)
                            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.MAGIC_LINK_LOGGED_IN))
                            MyPreferences.saveLastLoginDate(Date())
                            // A pending push notification takes over navigation after login;
                            // otherwise home opens through launchHomeActivity.
                            if (!PushNotificationHelper.isNotificationHandled) {
                                PushNotificationHelper.handlePostLoginNotification(activity)
                            } else {
                                launchHomeActivity(activity)
                            }
                        }
                    }, {
                        // A failure of either call only prints the stack trace and ends the
                        // sequence, with no navigation.
                        it.printStackTrace()
                    })
        }

        /**
         * Unlike launchActivity, this uses startActivity, leaves out isModContent and does not
         * finish the caller.
         */
        private fun launchMemberForumActivity(activity: Activity, activityId: String) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.putExtra("contentId", activityId)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }

        /**
         * CLEAR_TASK with NEW_TASK replaces the whole task with a new HomeActivity; isModContent
         * is true here and false in launchCategory and launchTopic.
         */
        private fun launchActivity(activity: Activity, activityId: String) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("contentId", activityId)
            intent.putExtra("isModContent", true)
            activity.startActivityForResult(intent, DEEP_LINK_ACTIVITY_CODE)
        }

        private fun launchCategory(activity: Activity, categoryId: String) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("categoryId", categoryId)
            intent.putExtra("isModContent", false)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        /**
         * The issue and project launchers both reuse DEEP_LINK_CATEGORY_CODE and differ only in
         * the extra key.
         */
        private fun launchDeltaTestingIssueId(activity: Activity, issueId: String) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("issueId", issueId)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        private fun launchDeltaTestingProjectId(activity: Activity, projectId: String) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("projectId", projectId)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        /**
         * Each screen launcher below sets one boolean extra to true on HomeActivity; apart from
         * the request code, that key is the only difference between them.
         */
        private fun launchCategories(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("categories", true)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        private fun launchAnnouncements(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("announcements", true)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        private fun launchMyActivities(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("activities", true)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        private fun launchMyProfile(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("myProfile", true)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        private fun launchEditProfile(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("editProfile", true)
            activity.startActivityForResult(intent, DEEP_LINK_CATEGORY_CODE)
        }

        private fun launchRewards(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("rewards", true)
            activity.startActivityForResult(intent, DEEP_LINK_ACTIVITY_CODE)
        }

        private fun launchTopics(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("topics", true)
            activity.startActivityForResult(intent, DEEP_LINK_ACTIVITY_CODE)
        }

        private fun launchSupport(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("goToFAQ", true)
            activity.startActivityForResult(intent, DEEP_LINK_ACTIVITY_CODE)
        }

        /**
         * Unlike the other launchers, it sets only NEW_TASK, so the existing task is not cleared
         * before HomeActivity starts.
         */
        private fun launchDeltaTesting(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("deltaTesting", true)
            activity.startActivityForResult(intent, DEEP_LINK_ACTIVITY_CODE)
        }

        private fun launchNotifications(activity: Activity) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("notifications", true)
            activity.startActivityForResult(intent, DEEP_LINK_ACTIVITY_CODE)
        }

        private fun launchTopic(activity: Activity, topicId: String) {
            val intent = Intent(activity, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("topicId", topicId)
            intent.putExtra("isModContent", false)
            activity.startActivityForResult(intent, DEEP_LINK_TOPIC_CODE)
        }

        /**
         * Logs in again with stored credentials before opening home, preferring username and
         * password and falling back to a stored security token. On success HomeActivity restarts
         * in a fresh task and the caller finishes. A failure posts FailedLoginEvent and shows a
         * toast.
         */
        internal fun launchHomeActivity(activity: Activity) {
            // With no credential at all it fails at once with the same event and toast, without a
            // network call.
            if (MyPreferences.getUserName() == null && MyPreferences.getSecurityToken() == null && MyPreferences.getPassword() == null) {
                BusProvider.post(FailedLoginEvent())
                Toast.makeText(activity, activity.getString(R.string.invalid_login), Toast.LENGTH_LONG).show()
                return
            }

            // The login counter is reset before the request, so it is cleared even if this login
            // then fails.
            MyPreferences.resetNumberOfNumberOfLogins()

            val loginUser = if (MyPreferences.getUserName() != null && MyPreferences.getPassword() != null) {
                QualeVioApi.getEndpoints().login(MyPreferences.getUserName()!!, MyPreferences.getPassword()!!, DateHelper.getTimeZone())
            } else if (MyPreferences.getSecurityToken() != null) {
                QualeVioApi.getEndpoints().containerLogin(MyPreferences.getSecurityToken()!!)
            } else {
                // Reachable when a username is stored but neither a password nor a token is, since
                // the first check passes on the username alone.
                throw IllegalStateException("No valid credentials found: requires either username/password or security token")
            }

            // Login runs on the io scheduler, and the reply is handled on the main thread, where
            // the intent is started.
            loginUser.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The login reply itself is not inspected: any successful emission opens
                        // home.
                        val intent = Intent(activity, HomeActivity::class.java)
                        intent.putExtra("nameOfCommunityToWhiteLabel", "Sample Community")
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent)
                        activity.finish()
                    }, {
                        BusProvider.post(FailedLoginEvent())
                        Toast.makeText(activity, activity.getString(R.string.invalid_login), Toast.LENGTH_LONG).show()
                    })
        }

    }
}
