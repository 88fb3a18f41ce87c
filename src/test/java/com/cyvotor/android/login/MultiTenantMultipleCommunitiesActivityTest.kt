/*
 * Checks the community picker that follows the username screen for a member of two communities.
 * Active communities are listed before inactive ones, and an inactive row carries the localized
 * inactive suffix. Tapping an inactive row opens an explanatory dialog instead of starting another
 * screen.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MultiTenantMultipleCommunitiesActivityTest : AppTest() {
    @Test
    fun activeCommunitiesComeFirstAndAnInactiveOneShowsItsDialog() {
        val username = Robolectric.buildActivity(MultiTenantUsernameLoginAppActivity::class.java, Intent()
            .putExtra("loginType", LoginType.MULTI_TENANT_USERNAME.toString())).setup().get()
        username.findViewById<EditText>(R.id.usernameEditText).setText("bob")
        username.findViewById<View>(R.id.toolbarRightText).performClick()
        val picker = next(username, MultiTenantMultipleCommunitiesActivity::class.java)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        // Reads the name in each attached row, in layout order. A RecyclerView only has children
        // for rows on screen, so this sees the whole list only while every row fits.
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.communityTextView).text.toString() }
        assertEquals(listOf("Home Cooks", "Garden Club (" + picker.getString(R.string.inactive) + ")"), names)

        list.getChildAt(1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(picker.getString(R.string.inactive_community_dialog_message), dialog.findViewById<TextView>(R.id.message).text.toString())
        // A null next-started activity shows that tapping the inactive row did not continue the
        // sign-in.
        assertNull(shadowOf(picker).peekNextStartedActivity())
    }
}
