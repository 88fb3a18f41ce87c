/*
 * Drives AccountSettingsActivity, reached through the Profile tab's edit button, against the test
 * backend. openAccountSettings returns only once the loaded first name "Ann" is shown, so the
 * tests edit loaded data; user() reads the account straight from the API to check what the server
 * kept. One test edits names, gender, birth date and a cropped avatar and checks the server copy
 * after the save finishes the screen. The other checks that a username the server refuses keeps
 * the screen open, shows the server's message and leaves the server unchanged.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountSettingsActivityTest : AppTest() {

    /** Ann's account settings, opened with the Profile tab's "Edit profile" button. */
    fun openAccountSettings(): AccountSettingsActivity {
        val profile = openProfile()
        profile.editProfileButton.performClick()
        val settings = next(profile.requireActivity(), AccountSettingsActivity::class.java)
        // The first-name check confirms the account has loaded before any field is touched.
        waitUntil { settings.firstNameEditText.text.toString() == "Ann" }
        return settings
    }

    /**
     * Blocks on the first emission of getUserAccount; the !! operators fail the test if data or
     * user is missing.
     */
    fun user() = QualeVioApi.endpoints.getUserAccount().toBlocking().first().data!!.user!!

    @Test
    fun editedNamesGenderBirthDateAndCroppedAvatarAreSaved() {
        val settings = openAccountSettings()
        // For ann the email input starts hidden and the profile-questions entry is shown.
        assertEquals(View.GONE, settings.emailTextInput.visibility)
        assertEquals(View.VISIBLE, settings.editProfileQuestionsLayout.visibility)
        // The spinner opens on position 2; position 3, chosen below, is saved as "NON_BINARY"
        // according to the final assertion.
        assertEquals(2, settings.genderSpinner.selectedItemPosition)

        settings.firstNameEditText.setText("Annie")
        settings.usernameEditText.setText("annie")
        settings.genderSpinner.setSelection(3)
        settings.dateOfBirthEditText.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 4 with day 17 shows as 05/17/1990.
        picker.updateDate(1990, 4, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the posted work that writes the picked date into the field.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("05/17/1990", settings.dateOfBirthEditText.text.toString())

        // The avatar: CropImageActivity lets the member pick a picture, crops it and hands it back.
        settings.profileImageView!!.performClick()
        val crop = next(settings, CropImageActivity::class.java)
        val picture = File(crop.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The crop screen first starts its own picker for a result; answering that request with
        // RESULT_OK and a file Uri to the PNG just written acts as if the member chose it.
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Once it has the picture, the crop screen finishes with its own result.
        assertTrue(crop.isFinishing)
        // That result code and data are delivered to the settings screen as the answer to the
        // request that started the crop screen.
        shadowOf(settings).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        // toolbarRightText is the save action.
        settings.findViewById<View>(R.id.toolbarRightText).performClick()
        waitUntil {
            // Each poll advances the main looper by 500 ms so delayed main-thread callbacks from
            // the upload and save can run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            settings.isFinishing
        }
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        val user = user()
        assertEquals(listOf("Annie", "annie", "NON_BINARY"), listOf(user.firstName, user.username, user.gender))
        // The birth date comes back as epoch milliseconds.
        assertEquals(642902400000L, user.birthDate)
        // An avatar URL under "/files/" shows the cropped picture was uploaded and stored by the
        // server.
        assertTrue(user.avatar!!.contains("/files/"))
    }

    @Test
    fun aRefusedSaveShowsTheServersMessageAndKeepsTheScreen() {
        val settings = openAccountSettings()
        // The server refuses the username "bob", and its message comes back as the toast checked
        // below.
        settings.usernameEditText.setText("bob")
        val save = settings.findViewById<View>(R.id.toolbarRightText)
        save.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "That user name can't be used" }
        // After the refusal, the save action is enabled again, the progress overlay is hidden and
        // the screen stays open.
        assertTrue(save.isEnabled)
        assertEquals(View.GONE, settings.progressLayout.visibility)
        assertFalse(settings.isFinishing)
        // The server still holds the original username.
        assertEquals("ann", user().username)
    }
}
