/*
 * Runs Home under Robolectric through what a member meets after signing in: tabs and badges, the
 * privacy agreement, a required survey, the activation notice, the moderator banner, deep-link
 * extras, the rating prompt, the push opt-in, the community-switch greeting and the offer of a
 * community launcher icon. started drains the intents a screen launched until one of the wanted
 * type turns up, dialogSaying, dialog and shown poll the shown dialogs, and feed finds the Explore
 * list. Tests that aim at a later prompt first mark the push opt-in as shown so it does not come
 * up in front. Several build a fresh Home after a choice to check that what was stored keeps a
 * prompt from returning.
 */
package com.cyvotor.android.home

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.home.fragment.ExploreFragment
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.announcements.AnnouncementsContainerActivity
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.messaging_center.MessagesAsynTask
import com.cyvotor.android.library.R
import com.cyvotor.android.topicsCategories.TopicsCategoriesActivitiesFragment
import com.cyvotor.android.web.GPDRWebContainerActivity
import com.cyvotor.android.web.WebContainerActivity
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AppTest() {
    /** The screen of [type] that [from] started (other screens it started before are passed over). */
    private fun started(from: Activity, type: Class<*>): Intent {
        var found: Intent? = null
        waitUntil {
            // Intents are taken off the queue until the wanted one appears or the queue is empty;
            // on empty, waitUntil polls again, so intents started later are still caught.
            while (found == null) {
                val intent = shadowOf(from).nextStartedActivity ?: break
                // Matched by the component's class name; an intent with no component never
                // matches, and every intent passed over is consumed for good.
                if (intent.component?.className == type.name) found = intent
            }
            found != null
        }
        return found!!
    }

    /** The dialog on screen that says [message]. */
    private fun dialogSaying(message: String): AlertDialog {
        // lastOrNull takes the newest showing dialog with this exact message, so an older one with
        // the same text does not win.
        fun find() = ShadowDialog.getShownDialogs().lastOrNull {
            it is AlertDialog && it.isShowing && it.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() == message
        } as AlertDialog?
        waitUntil { find() != null }
        return find()!!
    }

    private fun dialog(): AlertDialog {
        // as? lets the poll pass over a latest dialog that is not an AlertDialog instead of
        // failing the cast.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The Explore tab's list of activities. */
    private fun feed(home: HomeActivity): RecyclerView {
        // Until the Explore pager has a child page there is no list to find.
        waitUntil { home.supportFragmentManager.fragments.any { it is ExploreFragment && it.viewPager.childCount > 0 } }
        return (home.supportFragmentManager.fragments.first { it is ExploreFragment } as ExploreFragment).viewPager.getChildAt(0).findViewById(R.id.list)
    }

    @Test
    fun homeShowsItsTabsWithBadgesAndSwitchesPages() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        val menu = home.bottomNavigation!!.menu
        // The Notification tab is fourth, which is why selecting it puts the pager on index 3.
        assertEquals(listOf(R.id.itemExplore, R.id.itemRewards, R.id.itemProfile, R.id.itemNotification, R.id.itemMore),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        waitUntil { (home.mPresenter.notificationBadge as View).visibility == View.VISIBLE }
        waitUntil { (home.mPresenter.moreBadge as View).visibility == View.VISIBLE }

        home.bottomNavigation!!.selectedItemId = R.id.itemNotification
        assertEquals(3, home.viewPager!!.currentItem)
        // Visiting the Notification tab clears its badge.
        assertEquals(View.GONE, (home.mPresenter.notificationBadge as View).visibility)
        val drawer = ArrayList<Int>()
        // Recording drawer state changes shows the More tab's effect without waiting for the
        // drawer animation to end.
        home.mDrawerLayout!!.addDrawerListener(object : androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) { drawer.add(newState) }
        })
        home.bottomNavigation!!.selectedItemId = R.id.itemMore
        // the drawer starts sliding open
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.STATE_SETTLING, drawer.firstOrNull())
        // More opens the drawer without changing the page, so the pager stays on the Notification
        // tab.
        assertEquals(3, home.viewPager!!.currentItem)
    }

    @Test
    fun aMemberWhoLeavesThePrivacyAgreementLeavesHome() {
        val home = next(signIn("bob", "garden22", "Home Cooks"), HomeActivity::class.java)
        // For this account Home starts the privacy agreement page, whose HTML is checked for the
        // deletion wording.
        val gdpr = started(home, GPDRWebContainerActivity::class.java)
        assertTrue(gdpr.getStringExtra("htmlData")!!.contains("delete them"))
        // A cancelled result from the agreement page makes Home finish.
        shadowOf(home).receiveResult(gdpr, Activity.RESULT_CANCELED, null)
        assertTrue(home.isFinishing)
    }

    @Test
    fun dismissingTheRequiredSurveyTakesAReasonOfTwoWordsAndSendsItToTheModerators() {
        val login = signIn("bob", "garden22", "Home Cooks")
        waitUntil { shadowOf(login).peekNextStartedActivity() != null } // signed in: Home is on its way
        // bob's earlier steps: the privacy agreement and the required profile question
        QualeVioApi.endpoints.acceptGPDR().toBlocking().first()
        QualeVioApi.endpoints.saveProfileQuestions("/api/saveProfileQuestions?question_1011=1101").toBlocking().first()
        // With the opt-in marked shown, that dialog does not come up in front of the survey flow.
        MyPreferences.saveShowedPushNotificationDialog(true)
        val home = next(login, HomeActivity::class.java)
        val survey = started(home, WebContainerActivity::class.java)
        assertTrue(survey.getStringExtra("url")!!.contains("/member/v2/survey/204"))

        // Cancelling the survey page brings up the dialog asking for a reason.
        shadowOf(home).receiveResult(survey, Activity.RESULT_CANCELED, null)
        var reasons = dialog()
        // The one-word reason is submitted, the dialog that follows is closed with its positive
        // button, and the reason dialog is shown again.
        reasons.findViewById<EditText>(R.id.editText)!!.setText("hello")
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        reasons = dialog()
        // The two-word reason is accepted.
        reasons.findViewById<EditText>(R.id.editText)!!.setText("no time")
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the moderators' inbox, as the message center reads it
        waitUntil {
            // Polled until a message in the support thread, read through the message-center task,
            // carries the reason after its prefix.
            MessagesAsynTask(home).getMessages(ConfigHelper.getBaseUrl() + "/api/messaging/support")
                .any { it.message.contains("Reason for dismissing: no time") }
        }
    }

    @Test
    fun aMemberNotYetActivatedIsToldSo() {
        val login = signIn("erin", "pepper55")
        MyPreferences.saveShowedPushNotificationDialog(true)
        val home = next(login, HomeActivity::class.java)
        dialogSaying(home.getString(R.string.user_not_activated_alert))
        // The alert comes with the app switched to read-only mode.
        assertTrue(MyPreferences.getReadOnly())
    }

    @Test
    fun theModeratorMessageExpandsCollapsesAndOnceClosedStaysAway() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        waitUntil { home.sliderView!!.visibility == View.VISIBLE }
        assertEquals("Bread week", home.bannerTextTitle!!.text.toString())
        assertTrue(home.bannerDescriptionText!!.text.startsWith("Share a photo of your loaf"))

        // Expanding sets the description to 1000 lines, and collapsing sets it back to 3.
        home.expandIcon!!.performClick()
        assertEquals(1000, home.bannerDescriptionText!!.maxLines)
        home.expandIcon!!.performClick()
        assertEquals(3, home.bannerDescriptionText!!.maxLines)
        home.closeModeratorMessageImageView!!.performClick()
        // Closing leaves the banner INVISIBLE, so it keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, home.sliderView!!.visibility)

        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The feed having more than one item shows the new Home has loaded before the banner is
        // checked.
        waitUntil { (feed(again).adapter?.itemCount ?: 0) > 1 }
        assertEquals(View.INVISIBLE, again.sliderView!!.visibility)
    }

    @Test
    fun deepLinkExtrasOpenTheirScreenOrFragment() {
        val login = signIn("ann", "cookies1", "Home Cooks")
        waitUntil { shadowOf(login).peekNextStartedActivity() != null } // signed in: Home is on its way
        // The categoryId extra makes Home put the category's activities fragment in its container
        // and show it.
        val category = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(login, HomeActivity::class.java).putExtra("categoryId", "31")).setup().get()
        waitUntil { category.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is TopicsCategoriesActivitiesFragment }
        assertEquals(View.VISIBLE, category.fragmentContainer!!.visibility)

        val announcements = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(login, HomeActivity::class.java).putExtra("announcements", true)).setup().get()
        // The announcements extra makes Home start the announcements screen.
        started(announcements, AnnouncementsContainerActivity::class.java)

        val rewards = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(login, HomeActivity::class.java).putExtra("rewards", true)).setup().get()
        waitUntil { rewards.viewPager!!.currentItem == 1 } // Home turns to the tab a moment after it opens
        assertEquals(1, rewards.viewPager!!.currentItem)
    }

    @Test
    fun afterTwoSurveysTheRatingPromptsNoLeadsToTheFeedbackPage() {
        val login = signIn("ann", "cookies1", "Home Cooks")
        MyPreferences.saveShowedPushNotificationDialog(true)
        // two surveys finished, as the survey page counts them
        MyPreferences.incrementSurveysTaken()
        MyPreferences.incrementSurveysTaken()
        val home = next(login, HomeActivity::class.java)
        // 1.6 s of main-looper time lets Home's delayed rating prompt come up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600))
        // Answering no to the feedback question leads to a second dialog, whose positive button
        // opens the feedback page.
        dialogSaying(home.getString(R.string.app_feedback_message)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        dialogSaying(home.getString(R.string.rate_app_negative_feedback_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The feedback page's address carries the member's user name as a query parameter.
        assertTrue(started(home, WebContainerActivity::class.java).getStringExtra("url")!!.contains("user_name=Ann"))
        // The count of rating prompts shown is 1 after this one.
        assertEquals(1, MyPreferences.numberOfShowingAppFeedbackDialog)
    }

    @Test
    fun thePushOptInDialogIsShownOnceUntilClosed() {
        val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
        // The opt-in dialog is recognised by its dialogButton view, not by its text.
        waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.dialogButton) != null } }
        ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.dialogButton) != null }.findViewById<View>(R.id.dialogButton).performClick()
        assertTrue(MyPreferences.hasShownPushNotificationDialog())
        // Clearing the dialog record leaves only dialogs from the new Home to check.
        ShadowDialog.reset()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Half a second of looper time gives the new Home's delayed dialogs a chance to appear.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(null, ShadowDialog.getShownDialogs().firstOrNull { it.findViewById<View>(R.id.dialogButton) != null })
    }

    /**
     * Shared start for the community-switch greeting, with the push opt-in already marked shown.
     */
    private fun greetedHome(): HomeActivity {
        val login = signIn("ann", "cookies1", "Home Cooks")
        MyPreferences.saveShowedPushNotificationDialog(true)
        MyPreferences.incrementNumberOfTimeOpeningApp() // the app's second start
        return next(login, HomeActivity::class.java)
    }

    private fun shown(id: Int): View? {
        // Dialogs are matched by a view id in their layout; when several showing dialogs hold it,
        // the last one is used.
        waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(id) != null } }
        return ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }.findViewById(id)
    }

    @Test
    fun onTheSecondOpenAMemberOfTwoCommunitiesIsOfferedToLinkTheOther() {
        val home = greetedHome()
        // Taking the switch offer starts the community picker with the account's communities and
        // user name.
        shown(R.id.switchCommunityButton)!!.performClick()
        val communities = started(home, SelectFromCommunitiesActivity::class.java)
        assertTrue(communities.getStringExtra("communities")!!.contains("Garden Club"))
        assertEquals(MyPreferences.userName!!, communities.getStringExtra("username"))
        assertTrue(MyPreferences.getHasSeenSwitchCommunityAlert())
    }

    @Test
    fun theGreetingDeclinedExplainsTheSwitchAndIsNotShownAgain() {
        greetedHome()
        // Not now brings an explanation whose Got it button closes it.
        shown(R.id.notNow)!!.performClick()
        shown(R.id.gotIt)!!.performClick()
        ShadowDialog.reset()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        // After both, a fresh Home shows no greeting.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.notNow) != null })
    }

    /** dave, a member of Garden Club (which has an icon), at Home, which offers him that icon for the app. */
    private fun offeredIcon(): HomeActivity {
        val home = next(signIn("dave", "tomato44"), HomeActivity::class.java)
        // The offer is a view on Home itself rather than a dialog, so the test waits for its
        // button to exist.
        waitUntil { home.findViewById<View>(R.id.changeButton) != null }
        return home
    }

    @Test
    fun changeMakesTheCommunitysIconTheLauncherEntry() {
        val home = offeredIcon()
        home.findViewById<View>(R.id.changeButton).performClick()
        val pm = home.packageManager
        // The default launcher entry is disabled and the community's entry is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(home, "com.qualevio.multitenant.SimpleApp_FCCommunity")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ComponentName(home, "com.qualevio.multitenant_363")))
        // the launcher lists the community's entry alone, and it starts LauncherActivity
        val entry = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(home.packageName), 0).single().activityInfo
        assertEquals("com.qualevio.multitenant_363", entry.name)
        assertEquals(LauncherActivity::class.java.name, entry.targetActivity)
        // A toast confirms the change, naming the community.
        assertEquals(home.getString(R.string.you_have_changed_icon, "Garden Club"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notNowOffersTheCommunitysIconNoMore() {
        // Declining removes the offer; a new Home given half a second does not bring the cancel
        // button back.
        offeredIcon().findViewById<View>(R.id.cancelButton).performClick()
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(null, again.findViewById<View>(R.id.cancelButton))
    }
}
