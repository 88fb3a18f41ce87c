/*
 * Checks EditProfileActivity two ways. First it opens the screen from the site's editProfile link
 * after ann signs in and saves edited names and a cropped avatar. Then it builds the screen
 * directly for bob, who has no birth date, and saves a new first name. Finally it builds the
 * screen with FCApp.isConnectedToInternet turned off and expects the failure toast, a hidden
 * progress bar and a disabled save action. Every save is checked by reading the account back
 * through the API.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.library.R
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest : AppTest() {

    @Test
    fun theEditProfileLinkOpensTheScreenThatSavesNamesAndACroppedAvatar() {
        // Shown as Android shows it; Home Cooks does not require a last name, so that field is hidden
        val edit = next(openLink("/member/v2/accountQuestions", "editProfile"), EditProfileActivity::class.java)
        // Both conditions together mark the end of loading: the name is filled in and the scroll
        // view has replaced the loading state.
        waitUntil { edit.firstNameEditText.text.toString() == "Ann" && edit.scrollView.visibility == View.VISIBLE }
        assertEquals("ann", edit.usernameEditText.text.toString())
        assertEquals(View.GONE, edit.lastNameInputTextLayout.visibility)

        edit.firstNameEditText.setText("Annie")
        edit.usernameEditText.setText("annie")
        edit.profileImageView.performClick()
        val crop = next(edit, CropImageActivity::class.java)
        val picture = File(crop.cacheDir, "picked.png")
        // A 30×40 PNG written to the crop screen's cache directory becomes the picture that is
        // picked.
        picture.outputStream().use { Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The same two-step handoff as in the account settings test: the crop screen's picker
        // result goes in, then the crop result is passed back to the edit screen.
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(edit).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        edit.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil { edit.isFinishing }
        val user = QualeVioApi.endpoints.getUserAccount().toBlocking().first().data!!.user!!
        // Baker is the last name the server already held; it is unchanged even though its field
        // was hidden.
        assertEquals("Annie Baker annie", "${user.firstName} ${user.lastName} ${user.username}")
        assertTrue(user.avatar!!.contains("/files/"))
    }

    @Test
    fun aMemberWithNoBirthDateSavesAndAnAccountThatCannotLoadIsNotSaved() {
        homeOf("bob", "garden22")
        // Built with no extras; setup() takes the activity through create, start and resume.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        waitUntil { edit.firstNameEditText.text.toString() == "Bob" && edit.scrollView.visibility == View.VISIBLE }
        edit.firstNameEditText.setText("Robert")
        edit.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil { edit.isFinishing }
        assertEquals("Robert", QualeVioApi.endpoints.getUserAccount().toBlocking().first().data!!.user!!.firstName)

        // with no network the account does not come, and the screen says so instead of loading on
        FCApp.isConnectedToInternet = false
        // The finally block restores connectivity even if building throws, so later code in the
        // test is not left offline.
        val offline = try { Robolectric.buildActivity(EditProfileActivity::class.java).setup().get() } finally { FCApp.isConnectedToInternet = true }
        assertEquals(View.GONE, offline.progressBar.visibility)
        assertEquals(offline.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        // With no account loaded, the save action stays disabled.
        assertFalse(offline.findViewById<View>(R.id.toolbarRightText).isEnabled)
    }
}
