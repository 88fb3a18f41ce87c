/*
 * Walks a member with no shipping address from a reward's Redeem button to the address form, then
 * checks its validation and its save. The reward screen is built directly with the extras the
 * rewards grid would pass: the reward as Gson JSON plus the available points. The saved address is
 * read back through the API.
 */
package com.cyvotor.android.profile

import android.content.Intent
import android.view.View
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.library.R
import com.cyvotor.android.rewards.RewardActivity
import com.cyvotor.android.web.GPDRWebContainerActivity
import com.google.gson.Gson
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserAddressActivityTest : AppTest() {

    @Test
    fun aRewardThatNeedsAnAddressAsksForItAndTheCompleteAddressIsSaved() {
        val home = homeOf("bob", "garden22")
        // Home first shows bob the community's privacy agreement.
        waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        // Home starts the privacy agreement first, and reading nextStartedActivity takes it off
        // the queue of started activities, so it does not stand ahead of later starts.
        assertEquals(GPDRWebContainerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The rewards grid starts the reward screen with the reward and the member's points.
        val catalog = QualeVioApi.endpoints.getRewards().toBlocking().first().data!!
        val cookbook = catalog.items!!.first { it.id == "701" }
        val reward = Robolectric.buildActivity(RewardActivity::class.java, Intent()
            .putExtra("reward", Gson().toJson(cookbook)).putExtra("availablePoints", catalog.availablePoints)).setup().get()
        reward.redeemButton.performClick()
        val address = next(reward, UserAddressActivity::class.java)
        waitUntil { address.addressLayout.visibility == View.VISIBLE }
        // The form comes prefilled with the first and last name, while the first address line
        // starts empty.
        assertEquals(listOf("Bob", "Stone", ""), listOf(address.firstNameEditText, address.lastNameEditText, address.address1EditText).map { it.text.toString() })

        val save = address.findViewById<View>(R.id.toolbarRightText)
        address.cityEditText.setText("Springfield")
        save.performClick()
        // With only the city filled in, saving is refused with a toast and the screen stays open;
        // it finishes only once address, city, state and ZIP are all set.
        assertEquals("Please fill in your name, address, city, state and ZIP code.", ShadowToast.getTextOfLatestToast())
        assertFalse(address.isFinishing)

        address.address1EditText.setText("3 Elm Street")
        address.stateEditText.setText("IL")
        address.zipEditText.setText("62704")
        save.performClick()
        waitUntil { address.isFinishing }
        val saved = QualeVioApi.endpoints.getRewardUserInfo().toBlocking().first().data!!
        assertEquals(listOf("3 Elm Street", "Springfield", "IL", "62704"), listOf(saved.addressLine1, saved.city, saved.state, saved.zip))
    }
}
