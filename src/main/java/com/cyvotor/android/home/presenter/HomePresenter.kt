/*
 * Runs the home screen after sign-in. It reads routing flags from the creation bundle and fetches
 * account settings, notices, alerts and post-login state, then turns them into stored preferences,
 * required follow-up screens, tab badges and a moderator banner. The bottom bar and view pager
 * arrive through setupBottomNavigation and are kept in the lateinit bottomNavigation field, which
 * badges, tab selection and delayed deep links all read, so that call has to come before any of
 * them run. Every tab tap goes through onMenuItemSelected, which resets all icons and then
 * highlights one. Required post-login screens are started for a result, and onActivityResult
 * decides whether to fetch again, ask why a survey was skipped, or warn before quitting.
 */
package com.cyvotor.android.home.presenter

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.MemberForumActivity
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.announcements.AnnouncementsContainerActivity
import com.cyvotor.android.announcements.AnnouncementsFragment
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.RequestFactory
import com.cyvotor.android.api.model.AccountSettingsBean
import com.cyvotor.android.api.model.ActionRequired
import com.cyvotor.android.api.model.Alert
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.PostLogin
import com.cyvotor.android.api.model.User
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.events.ModeratorMessageEvent
import com.cyvotor.android.events.SwitchToFragmentEvent
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.ContainerAppHelper
import com.cyvotor.android.helper.CustomPicasso
import com.cyvotor.android.helper.DeepLinkHelper
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.InAppRatingsHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.home.adapter.ExploreFragmentsAdapter
import com.cyvotor.android.home.view.HomeView
import com.cyvotor.android.issue_tracking.IssueDetailsActivity
import com.cyvotor.android.issue_tracking.ProjectDetailsActivity
import com.cyvotor.android.issue_tracking.ProjectsContainerActivity
import com.cyvotor.android.issue_tracking.presenter.IssuesAdapterPresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.login.presenter.MultiTenantMultipleCommunitiesPresenter
import com.cyvotor.android.messaging_center.MessageCenterActivity
import com.cyvotor.android.profile.AccountSettingsActivity
import com.cyvotor.android.profile.EditProfileActivity
import com.cyvotor.android.profile.MyActivitiesContainerActivity
import com.cyvotor.android.profile.ProfileQuestionsActivity
import com.cyvotor.android.profile.SMSNotificationSettingsActivity
import com.cyvotor.android.profile.SettingsActivity
import com.cyvotor.android.profile.UpdatePhoneSecurelyActivity
import com.cyvotor.android.profile.presenter.ProfilePresenter
import com.cyvotor.android.push.PushNotificationHelper
import com.cyvotor.android.topicsCategories.TopicsCategoriesActivitiesFragment
import com.cyvotor.android.web.GPDRWebContainerActivity
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.IOException
import java.util.Date

import org.jetbrains.anko.itemsSequence

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

import rx.Observable

class HomePresenter(view: HomeView) : BasePresenter(view) {

    var TAG = "HomePresenter"
    /**
     * Same view the base presenter receives, kept with its concrete HomeView type so home-specific
     * calls need no cast.
     */
    var mView: HomeView = view
    var mAdapter: ExploreFragmentsAdapter? = null
    /**
     * Set once in onCreateChild and read with !! when a tab or the More item is highlighted, so
     * those paths must not run before onCreateChild.
     */
    var themeColor: Int? = null
    /**
     * Both badges are created on their first show call and then reused; later calls only change
     * the number or hide them.
     */
    var notificationBadge: Badge? = null
    var moreBadge: Badge? = null
    /**
     * Link of the survey the post-login response marks as required; showDismissLoginSurvey
     * compares it with the stored link so the skip-reason dialog is not shown again for a survey
     * whose reason was already sent.
     */
    var requiredSurveyLink: String = ""
    /**
     * Counts skip reasons rejected as too short; at three the skip-reason dialog stops
     * reappearing.
     */
    var failedSubmissions: Int = 0
    /**
     * Cached avatar bitmap; loadProfilePicIntoTab reuses it instead of downloading again unless
     * told to override.
     */
    var profileBitmap: Bitmap? = null

    /**
     * False until the first onHomeViewChangedEvent, so that first event never closes the slider.
     */
    private var hasChangedHomeView: Boolean = false
    /**
     * Deep-link ids and flags from here on are read once in onCreateChild. When no bundle was
     * passed, each stays null. When a bundle is passed without the key, Bundle.getBoolean gives
     * false and getString gives null. checkForDeepLinks acts only on the first one that is set.
     */
    private var goToCommunicationSettings: Boolean? = null
    private var goToFAQ: Boolean? = null
    private var loginSurveyDialog: Dialog? = null
    private var contentId: String? = null
    private var categoryId: String? = null
    private var topicId: String? = null
    private var isDeepLinkingToRewards: Boolean? = null
    private var isDeepLinkingToCategories: Boolean? = null
    private var isDeepLinkingToProfile: Boolean? = null
    private var isDeepLinkingToSettings: Boolean? = null
    private var isDeepLinkingToSupport: Boolean? = null
    private var isDeepLinkingToTopics: Boolean? = null
    private var isDeepLinkingToNotifications: Boolean? = null
    private var isDeepLinkingToDeltaTesting: Boolean? = null
    private var isDeepLinkingToProfileQuestions: Boolean? = null

    private var activities: Boolean? = null
    private var announcements: Boolean? = null
    private var isDeepLinkToEditProfile: Boolean? = null
    private var isDeepLinkToProfile: Boolean? = null
    private var mViewPager: ViewPager? = null
    private var issueId: String? = null
    private var projectId: String? = null
    private var moderatorMessage: String? = null
    private var loggedInUser: User? = null
    private var isDeepLinkTopTopics: Boolean? = null
    private var support: Boolean? = null
    /**
     * Assigned only in setupBottomNavigation; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomNavigation: BottomNavigationViewEx
    /**
     * Bundle value under "tab"; checkIfNeedsToGoToTab reacts only to "rewards".
     */
    private var tabToGoTo: String? = null
    /**
     * Starts as NONE and is replaced by every PostLogin response. onActivityResult and
     * notifyUserBeforeQutting use it to decide whether more required steps follow.
     */
    private var currentActionRequired: ActionRequired = ActionRequired.NONE
    private var isComingFromLogin: Boolean? = false
    private var isModContent: Boolean? = false
    private var goToPushNotificationSettings: Boolean? = false
    private var goToSettings: Boolean? = false
    private var comingFromLocalPush: Boolean? = false
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the anonymous target in
     * memory until its bitmap callback fires.
     */
    private var profileTarget: Target? = null

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onCreateChild(savedInstance: Bundle?) {

        // Each value below is null when savedInstance is null. The Boolean? fields are null in
        // that case, and false when the bundle exists but lacks the key.
        contentId = savedInstance?.getString("contentId")
        categoryId = savedInstance?.getString("categoryId")
        issueId = savedInstance?.getString("issueId")
        projectId = savedInstance?.getString("projectId")
        topicId = savedInstance?.getString("topicId")
        isDeepLinkingToRewards = savedInstance?.getBoolean("rewards")
        isDeepLinkingToCategories = savedInstance?.getBoolean("categories")
        isDeepLinkingToDeltaTesting = savedInstance?.getBoolean("deltaTesting")
        activities = savedInstance?.getBoolean("activities")
        announcements = savedInstance?.getBoolean("announcements")
        isDeepLinkToEditProfile = savedInstance?.getBoolean("editProfile")
        goToCommunicationSettings = savedInstance?.getBoolean("goToCommunicationSettings")
        goToFAQ = savedInstance?.getBoolean("goToFAQ")
        isDeepLinkToProfile = savedInstance?.getBoolean("myProfile")
        isDeepLinkTopTopics = savedInstance?.getBoolean("topics")
        isDeepLinkingToNotifications = savedInstance?.getBoolean("notifications")
        support = savedInstance?.getBoolean("support")
        isModContent = savedInstance?.getBoolean("isModContent", false)
        goToPushNotificationSettings = savedInstance?.getBoolean("goToPushNotificationSettings", false)
        goToSettings = savedInstance?.getBoolean("goToSettings", false)
        comingFromLocalPush = savedInstance?.getBoolean("localPush", false)
        // Logs the local-push flag; the flag is not used anywhere else in the code shown.
        Logger.i("PeriodicWorker", "localPush: " + comingFromLocalPush)
        // Starts the settings, notices, alerts and post-login fetch before the rest of setup. Its
        // handlers touch bottomNavigation, so results must not arrive before setupBottomNavigation
        // has run.
        processPostLoginSettingsAndAlerts()

        // Fixed to the black colour resource rather than read from preferences. Selected tab icons
        // are tinted with it, while selected tab labels use MyPreferences.getThemeColor.
        themeColor = mView.baseActivity.getColor(R.color.black)

        mView.setShowActionBar(false)
        mView.setShowBottomBanner(false)

        // The icon dialog shows when the dismissed flag for the current multitenant community is
        // "false" in any case, or null. A null receiver makes equals return false, so the second
        // test catches null. For example, null shows the dialog, "FALSE" shows it, and "true"
        // skips it.
        if (MyPreferences.getIsDialogIconDismissed(MyPreferences.getMultitenantCommunity()).equals("false", true) || MyPreferences.getIsDialogIconDismissed(MyPreferences.getMultitenantCommunity()) == null) {

            // Builds the icon-switch holder for the current community and looks up its launcher
            // icon. The dialog appears only when an icon resource was found.
            val communityToBrandTo = ContainerAppHelper.SwitchIconHolder(MyPreferences.getCommunityId(), MyPreferences.getMultitenantCommunity())

            communityToBrandTo.appIconRes = ContainerAppHelper.getIconFromCommunityId(MyPreferences.getCommunityId(), mView.baseActivity)

            Log.i("APP", "communityToBrandTo.appIconRes: " + communityToBrandTo.appIconRes)

            if (communityToBrandTo.appIconRes != null) {
                showAppIconLauncherDialog(communityToBrandTo)
            }

        }

        tabToGoTo = savedInstance?.getString("tab")
        isComingFromLogin = savedInstance?.getBoolean("isComingFromLogin", false)

        // The stored push token is sent again only on the first home screen after a login.
        if (isComingFromLogin == true)
            registerPushNotification()

        // Deep-link style jump straight to the push notification settings screen, done before the
        // other deep links are checked.
        if (goToPushNotificationSettings == true)
            goToPushSettings()

        FCApp.getImageHelper().setHomeLogo(mView.getHomeLogo())

        checkForDeepLinks()

        // The push permission dialog and the stored post-login activity launch run after
        // checkForDeepLinks, so they can start screens on top of any deep-linked screen.
        showPushNotificationDialog()
        checkIfWeAreLaunchingAnActivityAfterLogin()

        // The multi-community greeting needs more than one app opening, more than one linked
        // community, and the alert not yet seen. For example, a second opening with two
        // communities and no earlier dismissal shows it.
        if (MyPreferences.getNumberOfTimeOpeningApp() > 1 && MyPreferences.getNumberOfCommunities() > 1 && !MyPreferences.getHasSeenSwitchCommunityAlert())
            showSwitchCommunityIntroStep1Dialog()

        // The last login date is written on every home creation, not only after a real login.
        MyPreferences.saveLastLoginDate(Date())

        // A missing tooltip preference counts as false, so the tooltip stays hidden.
        mView.setShowSwitchCommunityToolTipLayout(MyPreferences.getShowCommunityToolTip() ?: false)

        // The flag is cleared before logging, so one opening from a local notification is counted
        // once.
        if (MyPreferences.getIsOpenFromLocalNotification()) {
            MyPreferences.saveIsOpenFromLocalNotification(false)
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.LOCAL_PUSH_NOTIFICATION_OPENED))
        }

        if (enoughSurveys()) {
            InAppRatingsHelper.showRateAppDialogIfNeeded(mView.baseActivity)
        }
    }

    /**
     * The day count only has to be non-null; its value does not change the result. The result is
     * true when at least two surveys were taken, so 2 gives true, 1 gives false, and a missing
     * application or day count gives false.
     */
    private fun enoughSurveys(): Boolean {
        return FCApp.getApplication()?.daysFromInstallDate()?.toDouble()?.let { MyPreferences.getSurveysTaken() >= 2 } == true
    }

    /**
     * First step of the multi-community greeting. Both buttons save the seen flag, so the check in
     * onCreateChild will not show it again. "Not now" chains into step 2 and the link button opens
     * the add-community flow.
     */
    fun showSwitchCommunityIntroStep1Dialog() {
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(mView.baseActivity, android.R.style.Theme_Material_Light_Dialog)
        val inflater = mView.baseActivity.getLayoutInflater()
        val dialogView = inflater.inflate(R.layout.switch_communities_intro1, null)

        dialogBuilder.setCancelable(true)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create()
        dialog.show()

        FCApp.getApplication()?.let {
            // Sets the window to 320 by 440 dp converted to pixels. The call is skipped when no
            // application instance is available, and the dialog keeps its default size.
            dialog.window?.setLayout(it.convertDpToPixels(320f).toInt(), it.convertDpToPixels(440f).toInt())
        }

        val switchCommunityButton = dialogView.findViewById<Button>(R.id.switchCommunityButton)
        switchCommunityButton.setOnClickListener {
            mView.baseActivity.onAddCommunityClicked()
            MyPreferences.saveHasSeenSwitchCommunityAlert(true)
            dialog.dismiss()

            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.CLICKED_LINK_ANOTHER_COMMUNITY))
        }

        val dismiss = dialogView.findViewById<TextView>(R.id.notNow)
        dismiss.setOnClickListener {
            dialog.dismiss()
            MyPreferences.saveHasSeenSwitchCommunityAlert(true)
            showSwitchCommunityIntroStep2Dialog()

            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.DISMISSED_MULTI_COMMUNITY_GREETING))
        }

        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SHOWED_MULTI_COMMUNITY_GREETING))
    }

    /**
     * Second, informational step, reached only from step 1's "Not now". Its one button just
     * dismisses it and saves nothing.
     */
    fun showSwitchCommunityIntroStep2Dialog() {
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(mView.baseActivity, android.R.style.Theme_Material_Light_Dialog)
        val inflater = mView.baseActivity.getLayoutInflater()
        val dialogView = inflater.inflate(R.layout.switch_communities_intro2, null)
        dialogBuilder.setCancelable(true)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create()
        dialog.show()

        FCApp.getApplication()?.let {
            dialog.window?.setLayout(it.convertDpToPixels(320f).toInt(), it.convertDpToPixels(430f).toInt())
        }

        val dismiss = dialogView.findViewById<TextView>(R.id.gotIt)
        dismiss.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun goToPushSettings() {
        val intent = Intent(mView.baseActivity, SMSNotificationSettingsActivity::class.java)
        mView.baseActivity.startActivity(intent)
    }

    private fun goToSettings() {
        val intent = Intent(mView.baseActivity, SettingsActivity::class.java)
        mView.baseActivity.startActivity(intent)
    }

    /**
     * Hands off to PushNotificationHelper with the host activity; whether a dialog actually
     * appears is decided there.
     */
    private fun showPushNotificationDialog() {
        PushNotificationHelper.showPushNotificationDialog(mView.baseActivity)
    }

    /**
     * The branches form a priority chain: only the first matching id or flag is acted on. For
     * example, a bundle with both categoryId and rewards set opens the category fragment and
     * ignores rewards. Tab targets are selected one second later through onMenuItemSelected with
     * isFirstTime false, so bottomNavigation must be set by then.
     */
    private fun checkForDeepLinks() {
        if (contentId != null) {

            var activityClass: Class<*>

            // Moderator content opens in the activity detail screen; anything else opens in the
            // member forum screen.
            activityClass = if (isModContent == true) {
                ActivityDetailActivity::class.java
            } else {
                MemberForumActivity::class.java
            }

            val activityIntent = Intent(mView.baseActivity, activityClass)
            activityIntent.putExtra("contentId", contentId)
            activityIntent.putExtra("isModContent", isModContent)
            activityIntent.putExtra("deepLink", true)
            // Started for a result with the deep-link request code, so the returning result
            // reaches onActivityResult like other child screens.
            mView.baseActivity.startActivityForResult(activityIntent, DeepLinkHelper.DEEP_LINK_ACTIVITY_CODE)
        } else if (categoryId != null) {
            val bundle = Bundle()
            // The same fragment serves categories and topics; isCategory tells them apart, and the
            // name is left empty.
            bundle.putString("id", categoryId)
            bundle.putBoolean("isCategory", true)
            bundle.putString("name", "")
            val fragment = TopicsCategoriesActivitiesFragment()
            fragment.arguments = bundle
            onSwitchToFragmentEvent(event = SwitchToFragmentEvent(fragment))
        } else if (topicId != null) {
            val bundle = Bundle()
            bundle.putString("id", topicId)
            bundle.putBoolean("isCategory", false)
            bundle.putString("name", "")
            val fragment = TopicsCategoriesActivitiesFragment()
            fragment.arguments = bundle
            onSwitchToFragmentEvent(event = SwitchToFragmentEvent(fragment))
        } else if (isDeepLinkingToRewards == true) {
            // Handler() binds to the current thread's looper. Rewards is taken as menu index 1,
            // counted from the start, while the later branches count from the end.
            Handler().postDelayed({
                val rewardsItem = bottomNavigation.menu.getItem(1)
                onMenuItemSelected(rewardsItem, false)
            }, 1000)
        } else if (isDeepLinkingToCategories == true || isDeepLinkTopTopics == true) {
            Handler().postDelayed({
                // Takes the last menu item. Counting from the end keeps the index right whether or
                // not the rewards tab was inflated.
                val categoriesItems = bottomNavigation.menu.getItem(bottomNavigation.menu.size() - 1)
                onMenuItemSelected(categoriesItems, false)
            }, 1000)
        } else if (isDeepLinkingToNotifications == true) {
            Handler().postDelayed({
                // Notifications sit second from the end of the menu, matching the position
                // onMenuItemSelected uses for that tab.
                val notificationsItem = bottomNavigation.menu.getItem(bottomNavigation.menu.size() - 2)
                onMenuItemSelected(notificationsItem, false)
            }, 1000)
        } else if (isDeepLinkingToDeltaTesting == true) {
            launchDeltaTesting()
        } else if (announcements == true) {
            launchAnnouncements()
        } else if (support == true) {
            launchSupport()
        } else if (activities == true) {
            launchMyActivities()
        } else if (isDeepLinkToProfile == true) {
            Handler().postDelayed({
                // Profile sits third from the end, the same position onMenuItemSelected uses. In a
                // five-item menu that is index 2, and in a four-item menu index 1.
                val profilePosition = bottomNavigation.menu.size() - 3
                val profileItem = bottomNavigation.menu.getItem(profilePosition)
                onMenuItemSelected(profileItem, false)
            }, 1000)
        } else if (isDeepLinkToEditProfile == true) {
            launchEditProfile()
        } else if (goToCommunicationSettings == true) {
            goToCommunicationSettings()
        } else if (goToFAQ == true) {
            goToFAQ()
        } else if (issueId != null) {
            // The id arrives as a string and toInt throws NumberFormatException if it is not
            // numeric; the same holds for projectId below.
            goToIssueDetailsActivity(issueId!!.toInt())
        } else if (projectId != null) {
            goToProjectDetailsActivity(projectId!!.toInt())
        } else if (goToSettings == true) {
            goToSettings()
        }

    }

    private fun goToCommunicationSettings() {
        // Both web pages are built by appending a fixed member path to the configured base URL.
        WebViewHelper.showWebsite(mView.baseActivity, ConfigHelper.getBaseUrl() + "/member/v2/subscriptionSettings")
    }

    private fun goToFAQ() {
        WebViewHelper.showWebsite(mView.baseActivity, ConfigHelper.getBaseUrl() + "/member/v2/support")
    }

    private fun launchDeltaTesting() {
        val issuesIntent = Intent(mView.baseActivity, ProjectsContainerActivity::class.java)
        mView.baseActivity.startActivity(issuesIntent)
    }

    private fun launchAnnouncements() {
        val issuesIntent = Intent(mView.baseActivity, AnnouncementsContainerActivity::class.java)
        mView.baseActivity.startActivity(issuesIntent)
    }

    private fun launchSupport() {
        val issuesIntent = Intent(mView.baseActivity, MessageCenterActivity::class.java)
        mView.baseActivity.startActivity(issuesIntent)
    }

    private fun launchMyActivities() {
        val issuesIntent = Intent(mView.baseActivity, MyActivitiesContainerActivity::class.java)
        mView.baseActivity.startActivity(issuesIntent)
    }

    private fun launchEditProfile() {
        val editProfileIntent = Intent(mView.baseActivity, EditProfileActivity::class.java)
        mView.baseActivity.startActivity(editProfileIntent)
    }

    private fun goToIssueDetailsActivity(issueId: Int) {
        val issueDetailIntent = Intent(mView.baseActivity, IssueDetailsActivity::class.java)
        issueDetailIntent.putExtra("issueId", issueId)
        // Issue and project details share the issues request code, so their results cannot be told
        // apart by code alone.
        mView.baseActivity.startActivityForResult(issueDetailIntent, IssuesAdapterPresenter.ISSUES_CODE)
    }

    private fun goToProjectDetailsActivity(projectId: Int) {
        val projectDetailsIntent = Intent(mView.baseActivity, ProjectDetailsActivity::class.java)
        projectDetailsIntent.putExtra("projectId", projectId)
        mView.baseActivity.startActivityForResult(projectDetailsIntent, IssuesAdapterPresenter.ISSUES_CODE)
    }

    private fun registerPushNotification() {
        Logger.i(TAG, "registerPushNotification")
        // Does nothing when no token is stored; otherwise the stored token goes through the
        // helper's refresh path again.
        MyPreferences.getPushToken()?.let { PushNotificationHelper.onTokenRefreshed(it) }
    }

    /**
     * The stored value has the form "contentId,communityId". "123,45" with current community 45
     * opens activity 123 and clears the entry. "123,67" in that case only clears it. "123,null"
     * opens it, since "null" is treated as no community. "null,45" does nothing and leaves the
     * entry stored. A value without a comma is ignored.
     */
    private fun checkIfWeAreLaunchingAnActivityAfterLogin() {
        val activityToLaunchString = MyPreferences.getActivityToLaunch()
        val activityToLaunchArray = activityToLaunchString?.split(",")
        if (activityToLaunchArray != null && activityToLaunchArray.size > 1) {
            val activityToLaunchId = activityToLaunchArray[0]
            val activityToLaunchCommunity = activityToLaunchArray[1]


            // A launch saved for another community is dropped rather than opened in the current
            // one.
            if (!activityToLaunchCommunity.isNullOrEmpty() && activityToLaunchCommunity != "null" && activityToLaunchCommunity != MyPreferences.getCommunityId()) {
                MyPreferences.saveActivityToLaunch(null, null)
                return
            }

            if (activityToLaunchId != "null") {
                val activityIntent = Intent(mView.baseActivity, ActivityDetailActivity::class.java)
                activityIntent.putExtra("contentId", activityToLaunchId)
                activityIntent.putExtra("isModContent", false)
                activityIntent.putExtra("deepLink", true)
                mView.baseActivity.startActivity(activityIntent)
                MyPreferences.saveActivityToLaunch(null, null)
            }
        }

    }

    private fun processPostLoginSettingsAndAlerts() {

        val accountSettingsRequest = RequestFactory.getAccountSettingsRequest()
        val accountSettingsObs = QualeVioApi.run(accountSettingsRequest)

        val noticesRequest = RequestFactory.getNoticesRequest()
        val noticesObs = QualeVioApi.run(noticesRequest)

        val alertsRequest = RequestFactory.getAlertRequest()
        val alertsObs = QualeVioApi.run(alertsRequest)

        // The post-login request runs beside the concat ordering below, and is handled by
        // postLoginHandler too; its error is only printed.
        val postLoginRequest = RequestFactory.getPostLoginRequest()
        val postLoginObs = QualeVioApi.run(postLoginRequest)
                .onErrorResumeNext { error: Throwable -> error.printStackTrace(); Observable.empty() }

        // concat subscribes to account settings, notices and alerts one after another, never in
        // parallel. setupMoreView runs only after all three and the post-login request end
        // (the drawer is built from the labels and flags that post-login saves). If any of the
        // three emits an error, the later ones are not run and setupMoreView is called on error.
        val combinedObs = Observable.mergeDelayError(postLoginObs, Observable.concat(accountSettingsObs, noticesObs, alertsObs))
                .doOnCompleted {
                    Logger.i("MoreDrawer: ", "setupMoreView")
                    mView.setupMoreView()
                }

        // Every item from the merged stream, whichever endpoint produced it, goes through
        // postLoginHandler, which sorts items by the type of their data. This method is called
        // again from several dialogs and results, and each call subscribes again and repeats all
        // four requests.
        combinedObs.subscribe({ response ->
            postLoginHandler(response as ApiResponse<*>)
        }, { error ->
            error.printStackTrace()
            // On error the drawer is still set up, using whatever labels and flags are already
            // stored.
            mView.setupMoreView()
        })
    }

    /**
     * Handles three kinds of payload: account settings become stored edit flags, PostLogin drives
     * required steps, labels and the avatar, and Alert updates badge counts. Data of any other
     * type is ignored.
     */
    private fun postLoginHandler(apiResponse: ApiResponse<*>) {
            val data = apiResponse.data

            if (data is AccountSettingsBean) {
                MyPreferences.saveIsMobileRequired(data.isPhoneNumberRequired)
                MyPreferences.saveShowMobile(data.isPhoneNumberVisible)
                MyPreferences.saveEnabledEditUsername(data.isChangeUsernameAllowed)
                MyPreferences.saveEnabledEditEmail(data.isChangeEmailAllowed)
                // The first and last name edit flags take the server's required-field values.
                MyPreferences.saveEnabledEditFirstName(data.isFirstNameRequired)
                MyPreferences.saveEnabledEditLastName(data.isLastNameRequired)
            }

            if (data is PostLogin) {

                // A PostLogin without actionRequired throws here, before anything else from it is
                // stored.
                currentActionRequired = data.actionRequired!!

                data.hideCardIcons?.let {
                    MyPreferences.saveHideCardIcons(it)
                }

                // When GDPR consent is needed the agreement view opens and the method returns at
                // once. The required step, labels, avatar and read-only flag from this response
                // are then not applied. Account questions open only when no GDPR consent is
                // pending.
                if (data.needsToAgreeOnGPDR) {
                    WebViewHelper.showGPDREmbedView(mView.baseActivity, data.gdprAgreement)
                    return
                } else if (data.needsAccountQuestions) {
                    showAccountQuestions()
                }

                // Only one of these three steps starts per response. Profile questions and the
                // mobile number step are skipped for read-only users, while the content survey
                // opens for everyone. The !! on readOnlyAccess throws when the user or flag is
                // missing.
                if (currentActionRequired == ActionRequired.PROFILE_QUESTIONS && !data.loggedinUser?.readOnlyAccess!!) {
                    showProfileQuestions()
                } else if (currentActionRequired == ActionRequired.MOBILE_NUMBER && !data.loggedinUser?.readOnlyAccess!!) {
                    showInputMobilePhone()
                } else if (currentActionRequired == ActionRequired.CONTENT_SURVEY) {
                    // The required survey must carry a link; its value is kept so the skip-reason
                    // dialog can check it later.
                    requiredSurveyLink = data.requiredSurvey?.link!!
                    WebViewHelper.showSurvey(mView.baseActivity, requiredSurveyLink, true)
                }

                // Each label is saved only when non-empty, so a blank label from the server leaves
                // the stored one unchanged. The messages label at the end is saved even when null.
                data.labels?.ANNOUNCEMENTS?.let {
                    if (!it.isNullOrEmpty()) {
                        MyPreferences.saveAnnouncementsLabel(it)
                    }
                }

                data.labels?.TOPICS?.let {
                    if (!it.isNullOrEmpty()) {
                        MyPreferences.saveTopicsLabel(it)
                    }
                }

                data.labels?.CATEGORIES?.let {
                    if (!it.isNullOrEmpty()) {
                        MyPreferences.saveCategoriesLabel(it)
                    }
                }

                data.labels?.USER_CONTENT_MODULES?.let {
                    if (!it.isNullOrEmpty()) {
                        MyPreferences.saveMemberForumsLabel(it)
                    }
                }

                // Kept so tab switches can reload the avatar later without another request.
                loggedInUser = data.loggedinUser
                data.loggedinUser?.avatar?.let {
                    loadProfilePicIntoTab(it)
                }

                data.labels?.NOTIFICATIONS?.let {
                    if (!it.isNullOrEmpty()) {
                        MyPreferences.saveNotificationsLabel(it)
                    }
                }

                data.labels?.ISSUE_TRACKING?.let {
                    if (!it.isNullOrEmpty()) {
                        MyPreferences.saveTestProjectsLabel(it)
                    }
                }

                // The topics flag is stored as the inverse of the server's hide flag.
                MyPreferences.saveTopicsEnabled(!data.hideTopicsIcon)

                // The read-only flag is required here and throws when absent. While it is set, the
                // not-activated alert shows on every PostLogin response.
                MyPreferences.saveReadOnly(data.loggedinUser?.readOnlyAccess!!)
                if (MyPreferences.getReadOnly()) {
                    showUnActivatedUserAlert()
                }

                MyPreferences.saveMessagesLabel(data.labels?.MESSAGES)
            } else if (data is Alert) {
                MyPreferences.saveNewNotification(data.newNotificationsCount!!)
                MyPreferences.saveNewAnnouncements(data.newAnnouncementsCount!!)
                if (MyPreferences.hasNewNotification()) {
                    showNotificationBadge(data.newNotificationsCount!!)

                    FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SHOWED_NOTIFICATION_ALERT))
                }

                showMoreBadge(MyPreferences.getNewAnnouncements())
            }
    }

    private fun showUnActivatedUserAlert() {
        mView.baseActivity.showAlertDialogWithDismiss(mView.baseActivity.getString(R.string.thank_you_for_registering), mView.baseActivity.getString(R.string.user_not_activated_alert))
    }

    private fun showAccountQuestions() {
        val questionsIntent = Intent(mView.baseActivity, AccountSettingsActivity::class.java)
        // The account questions screen and the mobile number screen both use
        // ACCOUNT_QUESTIONS_CODE. onActivityResult relies on currentActionRequired, not the code,
        // to choose the next step.
        mView.baseActivity.startActivityForResult(questionsIntent, ACCOUNT_QUESTIONS_CODE)
    }

    private fun showInputMobilePhone() {
        val verifyIntent = Intent(mView.baseActivity, UpdatePhoneSecurelyActivity::class.java)
        verifyIntent.putExtra("isFirstTime", true)
        mView.baseActivity.startActivityForResult(verifyIntent, ACCOUNT_QUESTIONS_CODE)
    }

    private fun showProfileQuestions() {
        val questionsIntent = Intent(mView.baseActivity, ProfileQuestionsActivity::class.java)
        mView.baseActivity.startActivityForResult(questionsIntent, PROFILE_QUESTIONS_CODE)
    }

    /**
     * Scans the menu for the More item to get its view index, because that index shifts with the
     * menu variant. The value passed when the badge is created is replaced at once by
     * setBadgeNumber, and a zero count hides the badge with animation.
     */
    private fun showMoreBadge(number: Int) {
        bottomNavigation.menu.itemsSequence().forEachIndexed { index, item ->
            if (item.itemId == R.id.itemMore) {
                if (moreBadge == null) {
                    moreBadge = addBadgeAt(index, if (MyPreferences.hasNewAnnouncements()) number else 0)
                }
                moreBadge?.setBadgeNumber(number)
                if (number == 0) {
                    moreBadge?.hide(true)
                }
            }
        }
    }

    /**
     * Same scan-and-create pattern for the notification tab. Selecting that tab calls this with
     * zero to hide the badge.
     */
    private fun showNotificationBadge(number: Int) {
        bottomNavigation.menu.itemsSequence().forEachIndexed { index, item ->
            if (item.itemId == R.id.itemNotification) {
                if (notificationBadge == null) {
                    notificationBadge = addBadgeAt(index, number)
                }
                notificationBadge?.setBadgeNumber(number)
                if (number == 0) {
                    notificationBadge?.hide(true)
                }
            }
        }
    }

    /**
     * A value that is not a full URL is joined to the base URL, and a null result throws. A cached
     * bitmap is shown at once unless override is true. Otherwise the image loads asynchronously
     * and the callback sets it as the profile tab icon. A failed load is only logged, so the tab
     * keeps its current icon.
     */
    @Throws(IOException::class)
    fun loadProfilePicIntoTab(url: String, override: Boolean = false) {

        val finalUrl = if (!URLHelper.isURL(url)) {
            URLHelper.constructUrlFromBaseUrl(url)!!
        } else {
            url
        }

        // if we have already fetched the bitmap, show it !

        val item = bottomNavigation.menu.findItem(R.id.itemProfile)

        if (profileBitmap != null && !override) {
            item.icon = BitmapDrawable(mView.baseActivity.resources, profileBitmap)
            return
        }


        CustomPicasso.with(mView.baseActivity)
                .load(finalUrl)
                .into((object : Target {
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Logger.i(TAG, "onPrepareLoad: $finalUrl")
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        Logger.i(TAG, "onBitmapFailed")
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        println("onBitmapLoaded")
                        Logger.i(TAG, "onBitmapLoaded")
                        // The raw bitmap is cached and shown as is; the bordered version is made
                        // only in resetNavigationIcons.
                        profileBitmap = bitmap
                        item.icon = BitmapDrawable(mView.baseActivity.resources, profileBitmap)
                        val image = item.icon
                        image?.invalidateSelf()
                    }

                }).also { profileTarget = it })
    }

    /**
     * Returns a circular crop of bm on a canvas borderSize pixels larger in each direction, with a
     * ring stroked inside the edge. For example, a 100x80 bitmap with border 6 gives 106x86, a
     * filled circle of radius 43 and a ring of radius 40 and width 6. A null or recycled input
     * returns null.
     */
    fun addOrRemoveBorder(bm: Bitmap?, borderSize: Int, addBorder: Boolean): Bitmap? {

        if (bm == null || bm.isRecycled) {
            return null
        }
        val dstBitmapWidth = bm.width + borderSize
        val dstBitmapHeight = bm.height + borderSize
        val dstBitmap = Bitmap.createBitmap(dstBitmapWidth, dstBitmapHeight, Bitmap.Config.ARGB_8888)
        // The shader is anchored at the canvas origin with CLAMP. Where the circle reaches past
        // the source bitmap, its edge pixels are repeated.
        val shader = BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = shader
        val canvas = Canvas(dstBitmap)
        canvas.drawCircle((dstBitmapWidth / 2).toFloat(), (dstBitmapHeight / 2).toFloat(), (if (dstBitmapWidth > dstBitmapHeight) dstBitmapHeight else dstBitmapWidth).toFloat() / 2f, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.color = if (addBorder) Color.BLACK else Color.TRANSPARENT
        paint.strokeWidth = borderSize.toFloat()
        // borderSize / 2 is integer division, so an odd border of 7 moves the ring in by 3 pixels,
        // not 3.5.
        canvas.drawCircle((dstBitmapWidth / 2).toFloat(), (dstBitmapHeight / 2).toFloat(), (if (dstBitmapWidth > dstBitmapHeight) dstBitmapHeight else dstBitmapWidth).toFloat() / 2f - borderSize / 2, paint)
        return dstBitmap
    }

    /**
     * Restores the unselected icon and the default label tint for each tab before
     * onMenuItemSelected highlights one. The More item is reset too. position follows the menu
     * index and is advanced on the skip path as well, so label tints stay matched to their items.
     */
    private fun resetNavigationIcons(isFirstTime: Boolean) {

        var position = 0
        for (item in bottomNavigation.menu.itemsSequence()) {

            var icon: Drawable? = null

            when (item.itemId) {
                R.id.itemRewards -> {
                    icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.rewards)
                    item.icon = icon
                }
                R.id.itemExplore -> {
                    icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.explore)
                    item.icon = icon
                }
                R.id.itemProfile -> {
                    // we reset icon for profile item
                    icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.profile)

                    // On the first call the placeholder is set at once and the avatar load waits
                    // five seconds. Later calls reload immediately.
                    if (isFirstTime) {
                        item.icon = icon
                    }

                    fun loadProfile() {
                        if (loggedInUser != null && loggedInUser?.avatar != null) {
                            loadProfilePicIntoTab(loggedInUser!!.avatar!!)
                        } else {
                            item.icon = icon
                        }
                    }

                    // When a bitmap is cached, a bordered copy is set first. A known avatar URL
                    // then makes loadProfile put the raw cached bitmap back, since it is called
                    // without override.
                    if (profileBitmap != null) {
                        item.icon = BitmapDrawable(mView.baseActivity.resources, addOrRemoveBorder(profileBitmap, FCApp.getApplication()!!.convertDpToPixels(6f).toInt(), false))
                    }

                    if (isFirstTime) {
                        Handler().postDelayed({
                            loadProfile()
                        }, 5000)
                    } else {
                        loadProfile()
                    }
                }
                R.id.itemNotification -> {
                    // On later calls, the notification tab keeps its current icon and label tint
                    // while there is a new notification.
                    if (!isFirstTime && MyPreferences.hasNewNotification()) {
                        position++
                        continue
                    }
                    icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.notifications)
                    item.icon = icon
                }
                R.id.itemMore -> {
                    icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.more)
                    item.icon = icon
                }
            }

            // Only the drawable chosen in this pass is tinted. For the profile tab that is the
            // placeholder, even when it was not assigned to the item.
            icon?.setColorFilter(ContextCompat.getColor(mView.baseActivity, R.color.bottomIconColor), PorterDuff.Mode.SRC_ATOP)
            icon?.invalidateSelf()
            val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
            val color = intArrayOf(ContextCompat.getColor(mView.baseActivity, R.color.bottomIconColor))
            val colorListDefault = ColorStateList(states, color)
            bottomNavigation.setTextTintList(position, colorListDefault)
            position++
        }
    }

    /**
     * Shows the launcher-icon prompt for the given community. Change applies the community icon
     * and cancel stores the default launch icon. Whenever an icon resource is present, the
     * dismissed flag is saved as soon as the dialog opens, so the prompt appears once per
     * community whichever button is pressed.
     */
    fun showAppIconLauncherDialog(communityToBrandTo: ContainerAppHelper.SwitchIconHolder?) {

        if (communityToBrandTo == null)
            return

        val dialog = DialogPlus.newDialog(mView.baseActivity)
                .setOnItemClickListener { dialog, item, view, position -> }
                .setExpanded(true)  // This will enable the expand feature
                .setContentHolder(ViewHolder(R.layout.dialog_change_icon))
                .create()
        dialog.show()

        dialog.holderView.findViewById<Button>(R.id.changeButton).setOnClickListener {

            ContainerAppHelper.setAppIconLauncher(communityToBrandTo)
            dialog.dismiss()

            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.CHANGED_ICON))

            // The toast names the community through the format placeholder in the string resource.
            Toast.makeText(mView.baseActivity, String.format(mView.baseActivity.getString(R.string.you_have_changed_icon), communityToBrandTo.name), Toast.LENGTH_LONG).show()
        }

        dialog.holderView.findViewById<TextView>(R.id.title).text = mView.baseActivity.getString(R.string.welcome)

        dialog.holderView.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dialog.dismiss()
            MyPreferences.saveDismissIconDialog("true", MyPreferences.getMultitenantCommunity())
            MyPreferences.saveAppIconRes(R.drawable.launch_icon)
            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.CANCELLED_ICON_CHANGE_DIALOG))
        }


        if (communityToBrandTo.appIconRes != null) {
            dialog.holderView.findViewById<ImageView>(R.id.appIconImage).setImageResource(communityToBrandTo.appIconRes!!)
            MyPreferences.saveDismissIconDialog("true", MyPreferences.getMultitenantCommunity())
        }
    }

    /**
     * Both tooltip flags are saved, so the tooltip stays hidden on later launches. Long-pressing
     * the profile tab also calls this.
     */
    fun onDismissSwitchCommunityToolTip() {
        MyPreferences.saveShowCommunityToolTip(false)
        MyPreferences.saveHasSeenSwitchCommunityToolTip(true)

        mView.setShowSwitchCommunityToolTipLayout(false)
    }

    /**
     * Tapping More only toggles the drawer and leaves the icons as they are. Every other item
     * resets all icons, sets its selected icon, moves the pager to its page and closes the drawer.
     * Explore maps to page 0, rewards to 1, profile and notifications to their positions from the
     * end, and any other item to -1.
     */
    fun onMenuItemSelected(item: MenuItem, isFirstTime: Boolean) {

        if (bottomNavigation.menu.findItem(R.id.itemMore) == item) {
            toggleMenuDrawer()
            return
        }

        resetNavigationIcons(isFirstTime)

        val position: Int
        when (item.itemId) {
            R.id.itemExplore -> {
                val icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.explore_selected)
                icon?.setColorFilter(themeColor!!, PorterDuff.Mode.SRC_ATOP)
                item.icon = icon!!
                position = 0
            }
            R.id.itemRewards -> {
                val icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.rewards_selected)
                icon?.setColorFilter(themeColor!!, PorterDuff.Mode.SRC_ATOP)
                item.icon = icon!!
                position = 1
            }
            R.id.itemProfile -> {
                position = bottomNavigation.getMenu().size() - 3
                val icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.profile_selected)

                // With an avatar URL, the profile tab shows the avatar; the selected placeholder
                // is used only when there is none, and it is not tinted with the theme colour.
                if (loggedInUser?.avatar != null) {
                    loadProfilePicIntoTab(loggedInUser?.avatar!!)
                } else {
                    item.icon = icon!!
                }
            }
            R.id.itemNotification -> {
                position = bottomNavigation.getMenu().size() - 2
                val icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.notifications_selected)
                icon?.setColorFilter(themeColor!!, PorterDuff.Mode.SRC_ATOP)
                item.icon = icon!!
                // Opening notifications clears the stored count and hides the badge.
                MyPreferences.saveNewNotification(0)
                showNotificationBadge(0)
            }
            else -> position = -1
        }

        val bottomNavigationItemView = bottomNavigation.getBottomNavigationItemView(bottomNavigation.getMenuItemPosition(item))
        bottomNavigationItemView?.setBackgroundColor(ContextCompat.getColor(mView.baseActivity, R.color.white))


        item.isChecked = true

        if (item.itemId != R.id.itemMore) {
            mViewPager?.setCurrentItem(position, false)
            closeDrawer()
            mView.setShowMoreFragment(false)
        }

        val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
        // The label tint comes from the stored theme colour string, which Color.parseColor must
        // accept, such as "#RRGGBB". Any other value throws IllegalArgumentException.
        val color = intArrayOf(Color.parseColor(MyPreferences.getThemeColor()))
        val colorListDefault = ColorStateList(states, color)
        bottomNavigation.setTextTintList(position, colorListDefault)
    }

    private fun closeDrawer() {
        val drawerLayout = mView.getMoreDrawerLayout()
        drawerLayout?.closeDrawer(Gravity.RIGHT)
    }

    /**
     * Asks why the user is skipping the required survey. Nothing is shown when the activity is
     * destroyed, when a reason was already sent for this survey link, or after three rejected
     * reasons. Cancel runs the post-login fetch again, so any required step it reports starts
     * again.
     */
    fun showDismissLoginSurvey() {

        val activity = mView.baseActivity

        if (activity.isDestroyed || ((MyPreferences.getRequiredSurveyLink() != null && MyPreferences.getRequiredSurveyLink() == requiredSurveyLink)) || failedSubmissions >= 3) {
            return
        }

        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SHOWED_DISMISS_LOGIN_SURVEY))

        val dismissLoginSurveyView = LayoutInflater.from(activity).inflate(R.layout.dismiss_login_survey_view, null)
        val editText = dismissLoginSurveyView.findViewById<EditText>(R.id.editText)
        val titleTV = dismissLoginSurveyView.findViewById<TextView>(R.id.title)
        val messageTV = dismissLoginSurveyView.findViewById<TextView>(R.id.message)

        titleTV.setText(activity.getString(R.string.dismiss_login_survey_title))
        messageTV.setText(activity.getString(R.string.dismiss_login_survey_message))

        // Build the dialog

        loginSurveyDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
                .setView(dismissLoginSurveyView).setCancelable(false)
                .setNegativeButton(activity.getString(R.string.cancel)) { dialog, which ->
                    processPostLoginSettingsAndAlerts()

                    FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.QUIT_REQUIRED_LOGIN_SURVEY))

                }
                .setPositiveButton(activity.getString(R.string.submit)) { dialog: DialogInterface, whichButton: Int ->
                    val reason = editText.text.toString()
                    // A reason needs at least four characters and at least two parts when split on
                    // single spaces. "no time" is accepted. "skip" and "a b" are rejected, "a b"
                    // because it has only three characters.
                    if (reason.length >= 4 && reason.split(" ").size >= 2) {
                        sendSupportMessage(reason)
                        // Storing the link makes the guard at the top skip this dialog for the
                        // same survey from now on.
                        MyPreferences.saveRequiredLoginSurvey(requiredSurveyLink)

                        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SUBMIT_DISMISS_LOGIN_SURVEY_REASON).withProperty(EventProperty("reason", reason)))

                        dialog.dismiss()
                    } else {
                        (mView.baseActivity as BaseView).showAlertDialogWithDismiss("Oops, we didn’t understand that.", "If you are unable to complete this survey, please let us know what you’re experiencing so we can investigate.  Thank you!", DialogInterface.OnClickListener { dialog, which ->
                            failedSubmissions++
                            showDismissLoginSurvey()
                        })
                    }
                }.create()

        // Each call replaces the stored dialog reference, and onActivityResult dismisses only the
        // latest one.
        loginSurveyDialog?.show()
    }

    private fun sendSupportMessage(reason: String) {
        val request = RequestFactory.getSendSupportMessageRequest(reason, null)
        // The response goes to a handler built for this reason; a failure is only printed, and the
        // survey link is saved either way.
        QualeVioApi.run(request).subscribe({ response ->
            sendSupportHandler(reason)(response)
        }, { error ->
            error.printStackTrace()
        })
    }

    private fun sendSupportHandler(reason: String) = SupportSubjectsHandler(reason)

    /**
     * The checks are independent, so several can apply to one result. An OK from settings finishes
     * home. A non-OK from the GDPR screen finishes home. A community switch passes RESULT_OK up
     * before finishing. The required-step handling then runs for any request code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK && requestCode == ProfilePresenter.SETTINGS_CODE) {
            mView.baseActivity.finish()
        }

        if (requestCode == GPDRWebContainerActivity.GPDR_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            mView.baseActivity.finish()
        }

        if (requestCode == MultiTenantMultipleCommunitiesPresenter.SELECT_COMMUNITY_TO_SWITCH && resultCode == Activity.RESULT_OK) {
            // switch to community selected here :)

            mView.baseActivity.setResult(Activity.RESULT_OK)
            mView.baseActivity.finish()
        }

        if (currentActionRequired.mightHaveFutureActions()) {
            // we need to continue with steps here
            if (resultCode == Activity.RESULT_CANCELED) {

                if (currentActionRequired == ActionRequired.CONTENT_SURVEY) {
                    showDismissLoginSurvey()
                    return
                } else {
                    notifyUserBeforeQutting()
                }

            } else {
                processPostLoginSettingsAndAlerts()
            }

            loginSurveyDialog?.dismiss()
        }
    }

    /**
     * Shown only while the current action might lead to more steps. The first listener starts the
     * post-login fetch again and the second finishes the activity.
     */
    fun notifyUserBeforeQutting() {
        if (currentActionRequired.mightHaveFutureActions()) {
            // user needs to be notified and then quit
            mView.baseActivity.showAlertDialogWithTwoOptions(mView.baseActivity.getString(R.string.complete_questionnaire), mView.baseActivity.getString(R.string.ok_txt), mView.baseActivity.getString(R.string.quit_app), DialogInterface.OnClickListener { dialog, which ->
                processPostLoginSettingsAndAlerts()

            }, DialogInterface.OnClickListener { dialog, which ->
                mView.baseActivity.finish()

            })
        }
    }

    fun onStart() {
        MyPreferences.hasLocationEnabled()
    }


    fun onStop() {
        MyPreferences.hasLocationEnabled()
    }

    /**
     * The background alpha falls as the banner slides. A percent of 0 gives 1, 50 gives 0.5, and
     * 100 gives 0. Only exactly 0 flips the arrow and logs a view, only values above 80 reset the
     * arrow, and values in between leave it unchanged.
     */
    fun onBannerSlideUp(percent: Float) {
        Log.i("SlideUp", "percent: %s" + percent)

        mView.setModeratorAlphaBackgroundView(1 - percent / 100)

        if (percent == 0.0f) {
            mView.setBannerArrowImageRotation(-180f)

            FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.VIEWED_MOD_MESSAGE))

        } else if (percent > 80) {
            mView.setBannerArrowImageRotation(0f)
        }
    }

    /**
     * Saving the closed description lets onModeratorMessageEvent skip the same message later.
     */
    fun onCloseModeratorMessage() {
        mView.setShowBottomBanner(false)
        mView.setModeratorAlphaBackgroundView(0f)
        moderatorMessage?.let {
            MyPreferences.saveModeratorMessage(it)
        }

        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.CLOSED_MOD_MESSAGE))
    }

    /**
     * Must run before anything touches bottomNavigation. The menu variant depends on whether
     * rewards is enabled, and the pager adapter gets one page per menu item. The first item is
     * then selected with isFirstTime true, which delays the avatar load, and both badges are
     * created hidden at zero.
     */
    fun setupBottomNavigation(bottomNavigation: BottomNavigationViewEx, viewPager: ViewPager) {
        this.bottomNavigation = bottomNavigation
        mViewPager = viewPager

        val bottomNavicationMenu = if (MyPreferences.isRewardsEnabled()) {
            R.menu.bottom_navigation_main_menu
        } else {
            R.menu.no_rewards_bottom_navigation_main_menu
        }

        bottomNavigation.inflateMenu(bottomNavicationMenu)
        mAdapter = ExploreFragmentsAdapter(mView.baseActivity.supportFragmentManager, bottomNavigation.getItemCount())
        viewPager.setAdapter(mAdapter)
        bottomNavigation.setupWithViewPager(viewPager)

        val iconSize = mView.baseActivity.getResources().getInteger(R.integer.navigation_menu_icon_size)
        val tabWidth = mView.baseActivity.getResources().getDimension(R.dimen.bottom_tab_width)
        val iconMarginTop = mView.baseActivity.getResources().getDimension(R.dimen.icon_margin_top)
        val textSize = mView.baseActivity.getResources().getInteger(R.integer.navigation_menu_text_size)

        bottomNavigation.enableAnimation(false)
        bottomNavigation.enableItemShiftingMode(false)
        bottomNavigation.enableShiftingMode(false)
        bottomNavigation.setTextVisibility(false)

        bottomNavigation.setIconSize(iconSize.toFloat(), iconSize.toFloat())
        bottomNavigation.itemHeight = tabWidth.toInt()

        // The label size is read from an integer resource as pixels and converted to dp before it
        // is applied.
        bottomNavigation.setTextSize(FCApp.getApplication()!!.convertPixelsToDp(textSize.toFloat()))
        bottomNavigation.setIconsMarginTop(iconMarginTop.toInt())

        val profile = bottomNavigation.findViewById<View>(R.id.itemProfile)
        profile.setOnLongClickListener({
            onDismissSwitchCommunityToolTip()
            mView.baseActivity.showCommunitySelection()
            true
        })

        val item = bottomNavigation.menu.getItem(0)
        onMenuItemSelected(item, true)

        val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
        val color = intArrayOf(Color.parseColor(mView.baseActivity.getString(R.color.bottomIconColor)))
        val colorListDefault = ColorStateList(states, color)
        // The More icon gets the default tint, while the profile tint is cleared so the avatar
        // keeps its own colours.
        bottomNavigation.setIconTintList(bottomNavigation.getMenuItemPosition(bottomNavigation.menu.findItem(R.id.itemMore)), colorListDefault)
        bottomNavigation.setIconTintList(bottomNavigation.getMenuItemPosition(bottomNavigation.menu.findItem(R.id.itemProfile)), null)

        for (i in 0 until bottomNavigation.itemCount) {
            val itemView = bottomNavigation.getBottomNavigationItemView(i)
            if (itemView != null) {
                val labelTextView = findLabelTextView(itemView)
                labelTextView?.setPadding(0, 0, 0, 0)
            }
        }

        // Creates both badges now, with the menu in place, so later alerts only update their
        // numbers.
        showNotificationBadge(0)
        showMoreBadge(0)

        checkIfNeedsToGoToTab()
    }

    /**
     * Binds a new QBadgeView to the item view at the given menu index. The offsets are given in
     * dp. A successful drag-off only shows a toast and does not change the stored counts.
     */
    private fun addBadgeAt(position: Int, number: Int): Badge {
        // add badge
        return QBadgeView(mView.baseActivity)
                .setBadgeNumber(number)
                .setGravityOffset(12f, 2f, true)
                .bindTarget(bottomNavigation.getBottomNavigationItemView(position))
                .setOnDragStateChangedListener { dragState, badge, targetView ->
                    if (Badge.OnDragStateChangedListener.STATE_SUCCEED == dragState) {
                        Toast.makeText(mView.baseActivity, "Removed", Toast.LENGTH_SHORT).show()
                    }
                }
    }

    /**
     * Only direct children are checked, and the first TextView found is returned. A label nested
     * inside another layout gives null, and its padding is then left unchanged.
     */
    private fun findLabelTextView(itemView: BottomNavigationItemView): TextView? {
        for (i in 0 until itemView.childCount) {
            val child = itemView.getChildAt(i)
            if (child is TextView) {
                return child
            }
        }
        return null
    }

    fun checkIfNeedsToGoToTab() {
        // Only "rewards" is handled; it switches to view index 1, and any other value leaves the
        // first tab showing.
        if (tabToGoTo == "rewards") {
            mView.switchTabTo(1)
        }
    }

    /**
     * MESSAGE EVENTS
     */

    fun onModeratorMessageEvent(message: ModeratorMessageEvent) {
        // The banner shows unless the same description is already stored. With nothing stored, a
        // message shows. With a different stored message, it shows. With the same stored message,
        // which onCloseModeratorMessage saves, the method returns. A null or empty description is
        // ignored.
        if (message.moderatorMessage?.description != null && !message.moderatorMessage?.description.isNullOrEmpty()) {
            if ((MyPreferences.getModeratorMessage() == null) || (message.moderatorMessage?.description == MyPreferences.getModeratorMessage())) {
                if (MyPreferences.getModeratorMessage() != null) {
                    return
                }
            }
            mView.setShowBottomBanner(true)

            // The default heading is set first and replaced by the message title when one exists.
            mView.setBannerTitle(mView.baseActivity.getString(R.string.special_message_from_the_moderator))

            mView.setShowSubTitle1(message.moderatorMessage?.title != null)
            if (message.moderatorMessage?.title != null) {
                mView.setBannerTitle(message.moderatorMessage?.title!!)
            }
            mView.setShowSubTitle2(true)

            mView.setModeratorMessage(HtmlHelper.fromHtml(message.moderatorMessage?.description)!!)
            // Kept so that closing the banner can store this description.
            moderatorMessage = message.moderatorMessage?.description

            mView.closeSlider()
        }
    }

    /**
     * Posted to the current looper, so the switch runs after the work in progress finishes.
     * Opening announcements hides the More badge without changing the stored count. After the icon
     * reset, More is highlighted with themeColor as the active tab.
     */
    fun onSwitchToFragmentEvent(event: SwitchToFragmentEvent) {
        val handler = Handler()
        handler.post {
            mView.switchToFragment(event.fragment)
            mView.setShowMoreFragment(true)
            closeDrawer()

            if (event.fragment is AnnouncementsFragment) {
                showMoreBadge(0)
            }

            resetNavigationIcons(false)

            val icon = ContextCompat.getDrawable(mView.baseActivity, R.drawable.more_selected)
            icon?.setColorFilter(themeColor!!, PorterDuff.Mode.SRC_ATOP)
            val item = bottomNavigation.menu.findItem(R.id.itemMore)
            item.icon = icon!!
            val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
            val color = intArrayOf(themeColor!!)
            val colorListDefault = ColorStateList(states, color)
            bottomNavigation.setTextTintList(bottomNavigation.getMenuItemPosition(item), colorListDefault)
        }
    }

    /**
     * The first event only arms the flag. Each later one closes the slider if it is visible.
     */
    fun onHomeViewChangedEvent() {
        Logger.i(TAG, "onHomeViewChangedEvent")
        if (hasChangedHomeView && mView.isSliderViewVisible()) {
            mView.closeSlider()
        }

        hasChangedHomeView = true
    }

    override fun onApiError(error: String) {

    }

    override fun onReadOnlyAccess() {

    }


    fun openDrawer() {
        val drawerLayout = mView.getMoreDrawerLayout()
        drawerLayout?.openDrawer(Gravity.RIGHT)
    }

    /**
     * Unlike open and close, which do nothing without a drawer layout, this throws when the view
     * has none.
     */
    fun toggleMenuDrawer() {
        val drawerLayout = mView.getMoreDrawerLayout()
        if (drawerLayout!!.isDrawerOpen(Gravity.RIGHT)) closeDrawer() else openDrawer()
    }


    companion object {
        /**
         * Request codes for the required question screens; the mobile number screen reuses
         * ACCOUNT_QUESTIONS_CODE.
         */
        val PROFILE_QUESTIONS_CODE = 289
        val ACCOUNT_QUESTIONS_CODE = 291
    }


}
