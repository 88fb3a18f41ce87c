/*
 * Hands data-only push messages straight to the app's messaging service, as the push host would.
 * Each test then checks the notice the service posts and the intent a tap would fire. Every test
 * signs a member in first and waits for the login, because the routing depends on who is signed in
 * and to which community. The content intent is unwrapped through the PendingIntent shadow and
 * then used to build its target activity, so the routing and the launch are checked separately.
 */
package com.cyvotor.android.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.cyvotor.android.FCApp
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.home.HomeActivity
import com.google.firebase.messaging.RemoteMessage
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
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
import org.robolectric.shadows.ShadowToast

/** Data messages handed to the app's service as the push host would. */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest : AppTest() {
    /**
     * Builds a fresh service for each message but expects exactly one posted notification in
     * total; single() fails on none or several, so this fits one delivery per test.
     */
    private fun deliver(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())
        val manager = FCApp.application!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.single()
    }

    @Test
    fun aNewActivityPushShowsItsNoticeAndATapOpensTheActivityInHome() {
        signIn("ann", "cookies1", "Home Cooks")
        waitUntil { UserHelper.isUserLoggedIn() }
        val notice = deliver("title" to "Bread week", "body" to "A new activity is open", "campaignId" to "31",
            "campaignType" to "NEW_ACTIVITY", "communityId" to "1", "contentId" to "101")
        assertEquals("Bread week", shadowOf(notice).contentTitle)
        // The handled flag is still false after posting; it turns true only when the tapped intent
        // opens Home.
        assertFalse(PushNotificationHelper.isNotificationHandled)

        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, tap.component?.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, tap).setup().get()
        assertEquals("101", home.intent.getStringExtra("contentId"))
        assertTrue(PushNotificationHelper.isNotificationHandled)
    }

    @Test
    fun eachActivityNoticeOpensItsOwnActivity() {
        signIn("ann", "cookies1", "Home Cooks")
        waitUntil { UserHelper.isUserLoggedIn() }
        deliver("title" to "Bread week", "campaignId" to "31", "campaignType" to "NEW_ACTIVITY", "communityId" to "1", "contentId" to "101")
        // The second message goes to a new service directly because deliver() would then see two
        // notifications and fail its single().
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com")
            .setData(mapOf("title" to "Taster panel", "campaignId" to "34", "campaignType" to "NEW_ACTIVITY", "communityId" to "1", "contentId" to "102")).build())
        val manager = FCApp.application!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With two notices posted, the second is picked by its title and must carry its own
        // contentId, not the first one's.
        val second = shadowOf(manager).allNotifications.single { shadowOf(it).contentTitle == "Taster panel" }
        assertEquals("102", shadowOf(second.contentIntent).savedIntent.getStringExtra("contentId"))
    }

    @Test
    fun aNoticeOfAKindWithoutItsOwnScreenOpensHome() {
        signIn("ann", "cookies1", "Home Cooks")
        waitUntil { UserHelper.isUserLoggedIn() }
        val notice = deliver("title" to "Survey answered", "campaignId" to "35", "campaignType" to "NOTIFICATION",
            "communityId" to "1", "notificationData" to """{"type":"SURVEY_RESPONSE"}""")
        // A NOTIFICATION campaign whose notificationData type is SURVEY_RESPONSE has no screen of
        // its own and falls back to Home.
        assertEquals(HomeActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun aPushForAnotherCommunityLogsOutAndATapOpensTheLauncherWithItsNotice() {
        signIn("dave", "tomato44")
        waitUntil { UserHelper.isUserLoggedIn() }
        val notice = deliver("title" to "Rewards", "campaignId" to "32", "campaignType" to "REWARDS", "communityId" to "1")
        // This member was signed in without naming a community, and a push addressed to community
        // 1 signs them out on delivery alone, before any tap.
        assertFalse(UserHelper.isUserLoggedIn())

        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(LauncherActivity::class.java.name, tap.component?.className)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, tap).setup().get()
        assertEquals(launcher.getString(com.cyvotor.android.library.R.string.notification_for_different_community), ShadowToast.getTextOfLatestToast())
    }
}
