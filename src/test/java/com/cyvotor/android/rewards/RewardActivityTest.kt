/*
 * Exercises the reward detail screen. It covers redeeming with enough and with too few points, a
 * refused redemption that leads to the support chat, a reward that first needs a shipping address,
 * and gift cards redeemed through a web page. The screen is reached either through Home's rewards
 * grid, using RewardsFragmentTest's helpers, or by building RewardActivity directly with the
 * reward JSON and points the grid would pass. Dialogs are found by title among every dialog shown
 * so far.
 */
package com.cyvotor.android.rewards

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.messaging_center.MessageCenterActivity
import com.cyvotor.android.messaging_center.MessagesAsynTask
import com.cyvotor.android.profile.UserAddressActivity
import com.cyvotor.android.rewards.RewardsFragmentTest.Companion.cell
import com.cyvotor.android.rewards.RewardsFragmentTest.Companion.home
import com.cyvotor.android.rewards.RewardsFragmentTest.Companion.rewards
import com.cyvotor.android.rewards.RewardsFragmentTest.Companion.rewardsTab
import com.cyvotor.android.web.WebContainerActivity
import com.google.gson.GsonBuilder
import com.qualevio.multitenant.AppTest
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class RewardActivityTest : AppTest() {
    @Test
    fun redeemingSpendsThePointsAndShowsTheRewardAmongTheRedeemed() {
        val home = home("ann", "cookies1", "Home Cooks")
        val available = rewardsTab(home, AvailableRewardsFragment::class.java)
        // The cell is looked up by name only once all three catalogue rewards are bound.
        waitUntil { available.rewardsGridView?.adapter?.count == 3 }
        cell(available.rewardsGridView!!, "Home Cooks cookbook").performClick()
        val reward = next(home, RewardActivity::class.java)
        redeem(reward)

        waitUntil { rewards(home).viewPager.currentItem == 1 } // the tabs turn to the redeemed page after the thank-you
        assertEquals(1, rewards(home).viewPager.currentItem)
        val redeemed = RewardsFragmentTest.page(home, RedeemedRewardsFragment::class.java)
        // The wait covers both updates together: the redeemed grid grows from one reward to two,
        // and the points text drops from 1200 to 200.
        waitUntil { redeemed.rewardsGridView.adapter?.count == 2 && available.availablePointsTextView!!.text.toString() == "Available points: 200" }
    }

    @Test
    fun withTooFewPointsTheRewardCannotBeRedeemed() {
        val home = home("ann", "cookies1", "Garden Club")
        val available = rewardsTab(home, AvailableRewardsFragment::class.java)
        waitUntil { available.rewardsGridView?.adapter?.count == 1 }
        cell(available.rewardsGridView!!, "Seed pack").performClick()
        val reward = next(home, RewardActivity::class.java)
        // In this community the member lacks the points for the only reward, so the screen
        // explains why and Redeem is disabled instead of failing on tap.
        assertEquals(reward.getString(R.string.no_enough_points_to_redeem), reward.preRedeemTextView.text.toString())
        assertFalse(reward.redeemButton.isEnabled)
    }

    @Test
    fun aRefusedRedemptionTellsTheMemberAndOffersTheChat() {
        val reward = open("ann", "cookies1", "701", 1200).get()
        redeem(reward)
        // The first redemption succeeds. Dismissing its thank-you and tapping Redeem again gets
        // the refusal, shown first as a toast and then as an issue dialog.
        dialog(reward.getString(R.string.thank_you))!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        reward.redeemButton.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == reward.getString(R.string.reward_not_redeemed) }
        val issue = dialog(reward.getString(R.string.rewards_issue_alert_title))!!

        issue.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val chat = next(reward, WebContainerActivity::class.java).intent.getStringExtra("url")!!
        // The chat link carries the reward name and the member's address form-encoded, with spaces
        // as + and commas as %2C. The link itself is the assertion message, so a failure prints
        // it.
        assertTrue(chat, chat.startsWith("https://chats.landbot.io/") && chat.contains("rewardname=Home+Cooks+cookbook")
                && chat.contains("address=12+Mill+Lane%2CSpringfield"))
        // Opening the chat also leaves the reward details among the support messages, which are
        // fetched here over the API.
        waitUntil { supportMessages(reward).any { it.contains("Reward Info: Home Cooks cookbook") } }
    }

    @Test
    fun aRewardThatNeedsAnAddressAsksForItAndIsRedeemedAfter() {
        // This member has no address on file, so the first tap on Redeem opens the address form
        // instead of redeeming.
        val reward = open("bob", "garden22", "701", 1100).get()
        reward.redeemButton.performClick()
        val address = next(reward, UserAddressActivity::class.java)
        waitUntil { address.findViewById<View>(R.id.addressLayout).visibility == View.VISIBLE }
        assertEquals("Bob", address.findViewById<EditText>(R.id.firstNameEditText).text.toString())
        address.findViewById<EditText>(R.id.address1EditText).setText("3 Oak Road")
        address.findViewById<EditText>(R.id.cityEditText).setText("Springfield")
        address.findViewById<EditText>(R.id.stateEditText).setText("IL")
        address.findViewById<EditText>(R.id.zipEditText).setText("62702")
        address.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil { address.isFinishing }

        // Once the form has finished, the same Redeem button goes through to the thank-you.
        redeem(reward)
    }

    @Test
    fun aGiftCardIsRedeemedOnItsWebPageAndAQuickReturnOffersTheModerator() {
        val controller = open("bob", "garden22", "702", 1100)
        val reward = controller.get()
        assertEquals(reward.getString(R.string.redeem_this_reward), reward.redeemButton.text.toString())
        reward.redeemButton.performClick()
        // No clock time passes between starting the page and resuming, so the return counts as
        // quick, and the screen answers with the issue dialog checked below.
        controller.pause().resume() // back from the page at once: within the five seconds (on the clock) that the screen allows
        val page = next(reward, WebContainerActivity::class.java).intent
        // An unredeemed gift card opens the page with rewardId, while a redeemed one uses
        // trackingId, as the next test shows.
        assertEquals("${ConfigHelper.baseUrl}/member/v2/profile/rewards/tremendous?rewardId=702&requestFromType=APP", page.getStringExtra("url"))
        assertTrue(page.getBooleanExtra("redeemReward", false))

        val outOfFunds = dialog(reward.getString(R.string.rewards_issue_alert_title))!!
        outOfFunds.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        next(reward, MessageCenterActivity::class.java)
    }

    @Test
    fun aRedeemedGiftCardOpensItsPageAndComingBackReloadsIt() {
        val reward = redeemedGiftCard()
        assertEquals(View.VISIBLE, reward.alertBanner.visibility)
        reward.redeemButton.performClick()
        val page = next(reward, WebContainerActivity::class.java)
        assertEquals("${ConfigHelper.baseUrl}/member/v2/profile/rewards/tremendous?trackingId=702&requestFromType=APP",
            page.intent.getStringExtra("url"))

        page.onBackPressed()
        // The reload is seen first through the screen's log line naming reward 702, then through
        // the progress layout hiding.
        waitUntil { ShadowLog.getLogsForTag("RewardActivity").any { it.msg == "getRedeemedReward: 702" } }
        waitUntil { reward.progressLayout.visibility == View.GONE }
    }

    @Test
    fun aRedeemedRewardTellsWhenItWasRedeemed() {
        val reward = redeemedGiftCard()
        // The expected date is computed as 30 days back in UTC and formatted MM/dd/yyyy, so the
        // assertion follows whatever day the test runs on.
        val day = LocalDate.now(ZoneOffset.UTC).minusDays(30).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) // the seed's redemption
        assertEquals(View.VISIBLE, reward.redemptionListText.visibility)
        assertEquals("You redeemed this reward on:\n-$day", reward.redemptionListText.text.toString())
    }

    /** Signs ann in to Home Cooks and opens her redeemed gift card from Rewards → Redeemed. */
    private fun redeemedGiftCard(): RewardActivity {
        val home = home("ann", "cookies1", "Home Cooks")
        val redeemed = rewardsTab(home, RedeemedRewardsFragment::class.java)
        waitUntil { redeemed.rewardsGridView.adapter?.count == 1 }
        cell(redeemed.rewardsGridView, "Grocery gift card").performClick()
        return next(home, RewardActivity::class.java)
    }

    /** Signs the member in and opens RewardActivity as the rewards grid starts it, for a reward of the catalogue. */
    private fun open(name: String, password: String, id: String, points: Int): ActivityController<RewardActivity> {
        val login = signIn(name, password, "Home Cooks")
        // The wait ends once the login screen has started its follow-up; the loop then drains
        // every queued start, leaving the queue empty before the reward screen is built.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null } // the login has gone through
        while (shadowOf(login).nextStartedActivity != null) Unit
        // The reward comes from the live catalogue and is serialised with Gson, as the grid passes
        // it. The points come from the caller, so a test can give more or fewer than the member
        // really has.
        val catalogue = QualeVioApi.endpoints.getRewards().toBlocking().first().data!!.items!!
        val intent = Intent(FCApp.application, RewardActivity::class.java)
            .putExtra("reward", GsonBuilder().create().toJson(catalogue.first { it.id == id }))
            .putExtra("availablePoints", points)
        return Robolectric.buildActivity(RewardActivity::class.java, intent).setup()
    }

    /** Taps Redeem and waits for the thank-you dialog that follows a redemption. */
    private fun redeem(reward: RewardActivity) {
        reward.redeemButton.performClick()
        // Each poll advances the main looper 100 ms before looking for the dialog, so posted and
        // delayed work can run while the test waits.
        waitUntil { idle(100); dialog(reward.getString(R.string.thank_you)) != null }
    }

    /** The last dialog shown with [title]: the screens of earlier tests stay on the app's bus and show theirs too. */
    private fun dialog(title: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() == title }

    /**
     * idleFor moves the main looper's clock forward and runs the tasks that fall due in that span.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Reads the support thread through the app's own messages task and keeps only the message
     * texts.
     */
    private fun supportMessages(reward: RewardActivity): List<String> =
        MessagesAsynTask(reward).getMessages(ConfigHelper.baseUrl + "/api/messaging/support").map { it.message }
}
