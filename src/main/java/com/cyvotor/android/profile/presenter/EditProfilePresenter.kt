/*
 * Drives the edit-profile screen: it loads the account from the API, fills the form, and on save
 * sends the form together with fields kept from the loaded account. If the save succeeds and a
 * cropped image was picked, the avatar is uploaded and the screen closes after that upload;
 * otherwise it closes at once, or stays open with an error toast. currentUser, set by loadProfile
 * and replaced by the save response, supplies gender, email and birth date to the save. imageUri,
 * set when a crop returns, decides whether saving ends with an upload. The host must forward crop
 * results to onActivityResult.
 */
package com.cyvotor.android.profile.presenter

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Author
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.ProfileImageUpdated
import com.cyvotor.android.events.ProfileInfoUpdated
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.AttachmentsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.ProfileQuestionsActivity
import com.cyvotor.android.profile.view.EditProfileView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.util.HashMap

/**
 * The same view is handed to the base presenter and kept here as mView for the screen-specific
 * calls.
 */
class EditProfilePresenter(view: EditProfileView) : BasePresenter(view) {

    val TAG = "EditProfilePresenter"

    var mView: EditProfileView = view
    /**
     * Null until loadProfile succeeds, so a save before that sends only the three form fields.
     */
    var currentUser: Author? = null
    /**
     * Non-null only after a successful crop. Nothing clears it, so every later save uploads it
     * again.
     */
    var imageUri: Uri? = null
    /**
     * Null when no bundle is given. A bundle without the key yields false, since Bundle.getBoolean
     * defaults to false.
     */
    var showEditProfileQuestions: Boolean? = null

    /**
     * The load starts before the action bar is set up, so the form is already hidden while the
     * Save title is being set.
     */
    override fun onCreateChild(savedInstance: Bundle?) {

        loadProfile()

        showEditProfileQuestions = savedInstance?.getBoolean("showEditProfileQuestions")

        setRightActionBarTitle(mView.baseActivity.getString(R.string.save))

        setRightActionBarTitleOnClickListener {
            // The button stays off until the save answers. Both save callbacks turn it back on.
            setEnableRightActionBarButton(false)
            onSaveButtonClicked()

        }
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.EDIT_PROFILE_VIEW))

        // Only an explicit false hides the questions section. Null leaves the view's default.
        if (showEditProfileQuestions != null && !showEditProfileQuestions!!) {
            mView.setShowEditProfileQuestions(false)
        }

        // Which name fields can be edited or are shown follows stored preferences, not the loaded
        // account.
        mView.setEnableEditUsername(MyPreferences.isUsernameEnabled())
        mView.setShowEditFirstName(MyPreferences.isFirstNameEnabled())
        mView.setShowEditLastName(MyPreferences.isLastNameNameEnabled())
    }

    override fun getActionBarTitle(): String {
        return mView.baseActivity.resources.getString(R.string.edit_profile)
    }

    /**
     * Errors are handled in each request's own error branch instead.
     */
    override fun onApiError(error: String) {}

    override fun onReadOnlyAccess() {}

    /**
     * Other request codes, and cancelled crops, fall through and leave any earlier imageUri in
     * place.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The cropped picture is kept for the upload that follows the save.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK) {
            imageUri = CropImage.getActivityResult(data).uri
            mView.setImageProfile(imageUri)
        }
    }

    /**
     * Called only from the save success branch while imageUri is non-null. The file is sent as a
     * multipart part named "file".
     */
    private fun uploadImageAvatar(file: File) {

        QualeVioApi.run { QualeVioApi.endpoints.uploadAvatarImage(AttachmentsHelper.convertFileToMultiPart(file, "file")) }
                .subscribe({ response ->
                    Logger.i(TAG, String.format("Error: %s", response.errorMessage))
                    // imageUri is non-null here because the only caller checks it first.
                    BusProvider.post(ProfileImageUpdated(imageUri!!))
                    BusProvider.post(UploadFileEvent(1, 0, 100))

                    // The screen closes 1000 ms after the upload answers. runOnUiThread puts the
                    // finish on the main thread.
                    val handler = Handler()
                    val runnable = Runnable { mView.baseActivity.runOnUiThread { finishActivity() } }
                    handler.postDelayed(runnable, 1000)


                }) { th ->
                    mView.baseActivity.runOnUiThread {
                        // On failure the form comes back, so the user can pick or save again
                        // instead of facing a spinner.
                        mView.setShowLoading(false)
                        mView.setShowEditProfileLayout(true)
                        RuntimeException()
                    }
                }
    }

    /**
     * Shared end point of the plain save and of the upload path.
     */
    private fun finishActivity() {
        mView.setShowLoading(true)
        mView.baseActivity.finish()
    }

    /**
     * Each field is filled only when its value is present, so missing values keep what the view
     * already shows.
     */
    fun loadProfile() {

        // The form stays hidden until the account arrives. Only the success branch shows it
        // again.
        mView.setShowLoading(true)
        mView.setShowEditProfileLayout(false)

        QualeVioApi.run { QualeVioApi.endpoints.getUserAccount() }
                .subscribe({ response ->

                    val accountSettings = response.data
                    currentUser = accountSettings?.user

                    // The avatar and its prompt are only ever made visible here. Otherwise they
                    // keep their layout visibility.
                    if (accountSettings != null && accountSettings.isAvatarIncluded) {
                        mView.imageProfile.visibility = View.VISIBLE
                        mView.promptUploadText?.visibility = View.VISIBLE
                    }

                    if (currentUser?.firstName != null) {
                        mView.setFirstName(currentUser!!.firstName!!)
                    }


                    if (currentUser?.lastName != null) {
                        mView.setLastName(currentUser!!.lastName!!)
                    }

                    if (currentUser?.avatar != null) {
                        mView.setImageProfile(currentUser!!.avatar!!)
                    }

                    if (currentUser?.username != null) {
                        mView.setUsername(currentUser!!.username!!)
                    }

                    // The age row's visibility follows the account setting, while the age text
                    // below depends only on a birth date being present.
                    val showAge = accountSettings?.isAgeIncluded!!
                    mView.setShowAgeLayout(showAge)

                    if (currentUser?.birthDate != null) {
                        // The UTC birth date is turned into a date, then into an age in years,
                        // shown as text.
                        mView.setAge(DateHelper.getAgeFromDate(DateHelper.convertUTCToDate(currentUser!!.birthDate!!)).toString())
                    }

                    mView.setShowLoading(false)
                    mView.setShowEditProfileLayout(true)

                    // Logged on each successful load, not after a save.
                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.UPDATED_PROFILE))

                }) { th ->
                    th.printStackTrace()
                    // With no account to edit, nothing can be saved over it.
                    mView.setShowLoading(false)
                    setEnableRightActionBarButton(false)
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                }
    }

    /**
     * Opens an oval, fixed-ratio crop with rotation and flipping turned off. The result returns to
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    fun onProfileImageClicked() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAllowFlipping(false)
                .setActivityMenuIconColor(Color.parseColor(MyPreferences.getThemeColor()))
                .setAllowCounterRotation(false)
                .setAllowRotation(false)
                .setFixAspectRatio(true)
                .setCropMenuCropButtonTitle(mView.baseActivity.getString(R.string.crop_image_menu_crop))
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(mView.baseActivity)
    }

    /**
     * The flag tells the questions screen it is opened for editing. No result is awaited.
     */
    fun onEditProfileQuestions() {
        val intent = Intent(mView.baseActivity, ProfileQuestionsActivity::class.java)
        intent.putExtra("isEditingProfile", true)
        mView.baseActivity.startActivity(intent)
    }

    fun onSaveButtonClicked() {
        mView.setShowLoading(true)

        // Name and username come from the form. Gender, email and birth date come from the loaded
        // account, and are only sent when present.
        val params = HashMap<String, String?>()
        params.put("firstName", mView.getFirstName())
        params.put("lastName", mView.getLastName())
        params.put("username", mView.getUsername())

        // For a single tenant the typed username is stored before the server answers. For
        // multi-tenant, the email from the response is stored instead, further down.
        if (!MyPreferences.isMultiTenant()) {
            MyPreferences.saveUserName(mView.getUsername())
        }

        if (currentUser?.gender != null) {
            params.put("gender", currentUser!!.gender!!)
        }
        if (currentUser?.email != null) {
            params.put("email", currentUser!!.email!!)
        }

        if (currentUser?.birthDate != null) {
            params.put("birthDate", DateHelper.getFormattedBirthDate(currentUser!!.birthDate!!))
        }


        QualeVioApi.run { QualeVioApi.endpoints.saveUserAccount(params) }
                .subscribe({ response ->

                    Logger.i(TAG, String.format("Save User: %s", response.errorMessage))
                    val accountSettings = response.data
                    // The server's copy of the user replaces the loaded one and is posted on the
                    // bus, so the next save uses it.
                    currentUser = accountSettings?.user!!
                    BusProvider.post(ProfileInfoUpdated(currentUser!!))


                    // A chosen image takes priority. The upload then closes the screen itself
                    // after its delay.
                    if (imageUri != null) {
                        val path = imageUri!!.path
                        uploadImageAvatar(File(path))
                    } else if (!response.error) {                 // if response error not equal false than there is error so dont finish activity
                        finishActivity()
                    } else {
                        mView.setShowLoading(false)
                        Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                    }

                    // Runs after any of the three branches above, including the error one.
                    if (MyPreferences.isMultiTenant()) {
                        if (currentUser?.email != null) {
                            MyPreferences.saveUserName(currentUser!!.email!!)
                        }
                    }

                    // Turned back on even when the screen is about to close.
                    setEnableRightActionBarButton(true)


                }) { th ->
                    setEnableRightActionBarButton(true)
                    // The typed values stay in the form, so the user can retry the save.
                    mView.setShowLoading(false)
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                    RuntimeException()
                }
    }
}
