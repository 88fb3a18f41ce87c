/*
 * Installs a mail app into Robolectric's package manager and checks that the mail button offers it
 * by name and opens it. The app is given a mailto view filter and a launcher filter so that it
 * answers as a mail app. Picking it starts that package and finishes the screen with RESULT_OK.
 */
package com.cyvotor.android.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MultiTenantCheckEmailActivityTest : AppTest() {
    @Test
    fun theMailButtonOffersTheMailAppsAndOpensThePickedOne() {
        val screen = Robolectric.buildActivity(MultiTenantCheckEmailActivity::class.java).setup().get()
        // A component for a made-up mail app, used only within this package manager.
        val mail = ComponentName("com.example.mail", "com.example.mail.Inbox")
        val pm = shadowOf(screen.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = mail.packageName
            // The label "Mail" is the name the chooser should list.
            applicationInfo = ApplicationInfo().apply { packageName = mail.packageName; nonLocalizedLabel = "Mail" }
        })
        // The activity must be registered before intent filters can be added for it.
        pm.addActivityIfNotPresent(mail)
        pm.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("mailto") })
        pm.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        screen.findViewById<View>(R.id.emailButton).performClick()
        val chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The chooser lists exactly one entry, the installed app's label.
        assertArrayEquals(arrayOf<CharSequence>("Mail"), chooser.items)
        chooser.clickOnItem(0)
        // The picked entry starts an activity in the mail app's package.
        assertEquals(mail.packageName, shadowOf(screen).nextStartedActivity.component?.packageName)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }
}
