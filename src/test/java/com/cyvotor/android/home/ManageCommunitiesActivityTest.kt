/*
 * Walks a member through linking a second community, switching between communities from the
 * Profile tab's long-press sheet, and unlinking the second one, under Robolectric. home() signs in
 * with the push opt-in marked shown, sheet() returns the bottom sheet the long press opens, tap()
 * clicks the list row whose text matches, and reached() drains a screen's started intents until
 * one of the wanted type appears and launches it. After each switch the test checks the community
 * id and the community list saved in preferences.
 */
package com.cyvotor.android.home

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ManageCommunitiesActivityTest : AppTest() {
    private fun home(): HomeActivity {
        val login = signIn("ann", "cookies1", "Home Cooks")
        MyPreferences.saveShowedPushNotificationDialog(true)
        return next(login, HomeActivity::class.java)
    }

    /** The community sheet that a long press on the Profile tab opens. */
    private fun sheet(home: HomeActivity): BottomSheetDialog {
        // It is the long press on the Profile tab, not a tap, that opens the sheet.
        home.findViewById<View>(R.id.itemProfile).performLongClick()
        // The latest dialog is taken without waiting, so the sheet is expected to show during the
        // long press itself.
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    private fun tap(list: RecyclerView, text: Int, name: String) {
        // Only rows laid out as children are searched, so the wanted name has to be on screen.
        waitUntil { list.childCount > 0 }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(text).text == name }.performClick()
    }

    /** The screen of [type] that [from] started (other screens it started before are passed over), launched. */
    private fun <T : android.app.Activity> reached(from: android.app.Activity, type: Class<T>): T {
        var found: android.content.Intent? = null
        waitUntil {
            while (found == null) {
                val intent = shadowOf(from).nextStartedActivity ?: break
                if (intent.component?.className == type.name) found = intent
            }
            found != null
        }
        // The found intent is launched and set up, so the returned screen has been created and
        // resumed.
        return Robolectric.buildActivity(type, found).setup().get()
    }

    @Test
    fun aMemberLinksHerOtherCommunitySwitchesBackFromTheSheetAndUnlinksIt() {
        val home = home()
        sheet(home).findViewById<View>(R.id.switchCommunitiesLayout)!!.performClick()
        val manage = next(home, ManageCommunitiesActivity::class.java)
        // Before linking, only the signed-in community is listed.
        assertEquals(listOf("Home Cooks"), manage.mAdapter.mContent.map { it.name })

        manage.findViewById<View>(R.id.toolbarRightText).performClick()
        val pick = reached(manage, SelectFromCommunitiesActivity::class.java)
        tap(pick.findViewById(R.id.list), R.id.communityTextView, "Garden Club")
        val password = reached(pick, MultiTenantPasswordLoginAppActivity::class.java)
        password.findViewById<EditText>(R.id.passwordEditText).setText("cookies1")
        password.findViewById<View>(R.id.toolbarRightText).performClick()
        val garden = reached(password, HomeActivity::class.java)
        // After linking, the managing screen finishes and the app is in the new community, id 363.
        waitUntil { manage.isFinishing }
        assertEquals("363", MyPreferences.getCommunityId())
        assertEquals(setOf("Home Cooks", "Garden Club"), MyPreferences.savedCommunities!!.map { it.name }.toSet())

        // Picking the original community in the new Home's sheet switches back to it, id 1.
        tap(sheet(garden).findViewById(R.id.list)!!, R.id.community_name, "Home Cooks")
        val cooks = reached(garden, HomeActivity::class.java)
        assertEquals("1", MyPreferences.getCommunityId())

        // Garden Club unlinked from the managing screen, once confirmed
        sheet(cooks).findViewById<View>(R.id.switchCommunitiesLayout)!!.performClick()
        val again = next(cooks, ManageCommunitiesActivity::class.java)
        tap(again.findViewById(R.id.list), R.id.communityTextView, "Garden Club")
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        choice.listView.performItemClick(null, 1, 1) // "Unlink this community from this app"
        lateinit var confirm: AlertDialog
        // The confirm dialog is told apart from the choice list by identity, since each in turn is
        // the latest AlertDialog.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== choice && it.isShowing }?.also { confirm = it } != null }
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the unlink finish before the list and preferences are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Home Cooks"), again.mAdapter.mContent.map { it.name })
        assertEquals(listOf("Home Cooks"), MyPreferences.savedCommunities!!.map { it.name })
    }
}
