/*
 * Checks the Rewards tab of Home: the available catalogue with the member's points, an empty
 * catalogue at the yearly limit, the redeemed page with and without redemptions, and a rewards
 * push that opens Home on this tab. The companion object holds the navigation helpers that
 * RewardActivityTest imports: sign in to Home, tap the tab, find RewardsFragment and its child
 * pages, and read or pick grid cells by reward name. Pages are looked up in RewardsFragment's
 * child fragment manager, where its pager hosts them.
 */
package com.cyvotor.android.rewards

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyvotor.android.FCApp
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.push.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardsFragmentTest : AppTest() {
    @Test
    fun theRewardsTabShowsThePointsAndTheCatalogue() {
        val available = rewardsTab(home("ann", "cookies1", "Home Cooks"), AvailableRewardsFragment::class.java)
        waitUntil { available.rewardsGridView?.adapter?.count == 3 }
        assertEquals("Available points: 1200", available.availablePointsTextView!!.text.toString())
        assertEquals(listOf("Home Cooks cookbook", "Grocery gift card", "Chef's knife"), names(available.rewardsGridView!!))
    }

    @Test
    fun aMemberAtTheMostPointsOfTheYearSeesWhyTheCatalogueIsEmpty() {
        val available = rewardsTab(home("dave", "tomato44"), AvailableRewardsFragment::class.java)
        waitUntil { available.emptyRewardsTextView!!.visibility == View.VISIBLE }
        assertEquals("You have redeemed the most points allowed this year.", available.emptyRewardsTextView!!.text.toString())
        // At the yearly limit the points line is hidden as well as the grid emptied.
        assertEquals(View.GONE, available.availablePointsTextView!!.visibility)
    }

    @Test
    fun theRedeemedPageListsTheRedeemedRewards() {
        val redeemed = rewardsTab(home("ann", "cookies1", "Home Cooks"), RedeemedRewardsFragment::class.java)
        waitUntil { redeemed.rewardsGridView.adapter?.count == 1 }
        assertEquals(listOf("Grocery gift card"), names(redeemed.rewardsGridView))
    }

    @Test
    fun aMemberWhoRedeemedNothingSeesSo() {
        val redeemed = rewardsTab(home("ann", "cookies1", "Garden Club"), RedeemedRewardsFragment::class.java)
        waitUntil { redeemed.emptyRewardsTextView.visibility == View.VISIBLE }
        assertEquals("You haven't redeemed any rewards yet.", redeemed.emptyRewardsTextView.text.toString())
    }

    @Test
    fun aRewardsPushOpensHomeOnTheRewardsTab() {
        home("ann", "cookies1", "Home Cooks")
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf("title" to "New rewards", "campaignId" to "33",
                "campaignType" to "REWARDS", "communityId" to "1")).build())
        val manager = FCApp.application!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        val home = Robolectric.buildActivity(HomeActivity::class.java, tap).setup().get()
        val available = page(home, AvailableRewardsFragment::class.java)
        // The rewards push makes Home start with its pager on index 1, the page that holds the
        // rewards.
        assertEquals(1, home.viewPager!!.currentItem)
        waitUntil { available.rewardsGridView?.adapter?.count == 3 }
    }

    companion object {
        /** Signs the member in through the login screens and answers Home. */
        fun home(name: String, password: String, community: String? = null): HomeActivity =
            next(signIn(name, password, community), HomeActivity::class.java)

        /** Taps the Rewards tab of Home and answers its page of [type] (available or redeemed). */
        fun <T : Fragment> rewardsTab(home: HomeActivity, type: Class<T>): T {
            // The tab is selected through the bottom navigation, as a member would select it;
            // page() then polls until the wanted child page exists.
            home.bottomNavigation!!.findViewById<View>(R.id.itemRewards).performClick()
            val page = page(home, type)
            // page() has already found the redeemed page before this line, so it exists before it
            // is shown; the pager is then turned to its index 1 to put it on screen.
            if (type == RedeemedRewardsFragment::class.java) rewards(home).viewPager.currentItem = 1
            return page
        }

        /**
         * single() insists that exactly one RewardsFragment is attached to Home.
         */
        fun rewards(home: HomeActivity): RewardsFragment =
            home.supportFragmentManager.fragments.filterIsInstance<RewardsFragment>().single()

        fun <T : Fragment> page(home: HomeActivity, type: Class<T>): T {
            // lateinit lets the polling lambda store the page it finds; the page is read only
            // after waitUntil returns, and by then it has been set.
            lateinit var page: T
            waitUntil {
                home.supportFragmentManager.fragments.filterIsInstance<RewardsFragment>().firstOrNull()
                    ?.childFragmentManager?.fragments?.filterIsInstance(type)?.firstOrNull()?.also { page = it } != null
            }
            return page
        }

        /** The reward names the grid shows, in order. */
        fun names(grid: GridView): List<String> = (0 until grid.adapter.count).map {
            // Each row is bound through the adapter's getView with no recycled view, so the names
            // come from freshly built rows, not from the rows on screen.
            grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.rewardsNameTextview).text.toString()
        }

        /**
         * Builds every row the same way and returns the first whose name matches; first() throws
         * if no row has that name.
         */
        fun cell(grid: GridView, name: String): View = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
            .first { it.findViewById<TextView>(R.id.rewardsNameTextview).text.toString() == name }
    }
}
