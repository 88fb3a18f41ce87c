/*
 * Drives an account settings screen: on creation it loads the user's account settings from the
 * API, shows or hides the avatar, gender and birthday fields by the flags in the response, and
 * fills the view from the returned user. Edits stay in the view widgets until the Save action
 * collects them into a string map and sends it. Two pieces of presenter state also feed the save:
 * the birth-date calendar bdCal and the cropped avatar imageUri. A successful save posts
 * ProfileInfoUpdated on the bus. It then either finishes the activity with RESULT_OK or, when a
 * new avatar was picked, uploads it first and finishes after the upload succeeds. Formatting and
 * saving dereference accountSettings with !!, so they assume the initial load succeeded.
 */
package com.cyvotor.android.profile.presenter

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.AccountSettingsBean
import com.cyvotor.android.api.model.ApiResponse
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
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.ProfileQuestionsActivity
import com.cyvotor.android.profile.view.AccountSettingsView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import id.zelory.compressor.Compressor

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import rx.Observable

/**
 * Keeps the view as mView and reaches the hosting activity through mView.baseActivity for strings,
 * toasts, dialogs and results.
 */
class AccountSettingsPresenter(view: AccountSettingsView): BasePresenter(view) {
    val TAG = AccountSettingsPresenter::class.java.simpleName
    var mView = view
    var accountSettings: AccountSettingsBean? = null
    /**
     * This is null only after onCreateChild reads a missing Bundle, and onCreateChild resets it to
     * false there; a value of true hides the email field.
     */
    var isInEditProfileMode: Boolean? = false
    /**
     * Stays null when onCreateChild gets no saved Bundle, which leaves the edit-questions entry
     * hidden.
     */
    var showEditProfileQuestions: Boolean? = null

    //Date of Birth
    var timeZone: TimeZone? = TimeZone.getTimeZone("UTC")
    /**
     * Holds the birth date being edited, in UTC. preFillUserAccountSettings fills it from the
     * server, the date picker changes it and saveAccountSettings reads it.
     */
    var bdCal: Calendar? = null
    var bdYear: Int = 2000
    var bdMonth: Int = 0
    var bdDay: Int = 0

    /**
     * The calendar starts at the current UTC date, so month and day default to today. bdYear is
     * set to 2000 here, but the picker later reads the year from bdCal itself.
     */
    init {
        bdCal = Calendar.getInstance(timeZone)
        bdYear = 2000
        bdMonth = bdCal!!.get(Calendar.MONTH)
        bdDay = bdCal!!.get(Calendar.DAY_OF_MONTH)
    }

    override fun getActionBarTitle(): String = mView.baseActivity.getString(R.string.account_settings_title)

    override fun onCreateChild(savedInstance: Bundle?) {
        val title = mView.baseActivity.getString(R.string.save)
        setRightActionBarTitle(title)
        // Save is disabled before the request so repeated taps cannot send overlapping saves; each
        // failure path and a success without an avatar re-enable it.
        setRightActionBarTitleOnClickListener({
            setEnableRightActionBarButton(false)
            saveAccountSettings()
        })
        // With no saved Bundle both reads yield null, not false, because of the safe call.
        isInEditProfileMode = savedInstance?.getBoolean("isInEditProfileMode", false)
        showEditProfileQuestions = savedInstance?.getBoolean("showEditProfileQuestions", false)
        if (isInEditProfileMode == null) {
            isInEditProfileMode = false
        }
        if (isInEditProfileMode!!) {
            mView.setShowEmail(false)
        }
        // The spinner adapter is installed before loading, since preFillUserAccountSettings
        // selects gender by its position in this adapter.
        setupGenderAdapter()
        preProcessUserAccount()
        underlineText(mView.baseActivity.getString(R.string.tap_to_view), mView.viewTermsLabel)
        mView.setShowEditProfileQuestions(false)
        if (showEditProfileQuestions != null) {
            if (showEditProfileQuestions!!) {
                mView.setShowEditProfileQuestions(true)
            }
        }
        // Field visibility and editability come from MyPreferences, independent of the loaded
        // account settings.
        mView.setShowEditFirstName(MyPreferences.isFirstNameEnabled())
        mView.setShowEditLastName(MyPreferences.isLastNameNameEnabled())
        mView.setEnableUsername(MyPreferences.isUsernameEnabled())
        mView.setEnableEmail(MyPreferences.isEmailEnabled())
    }

    /**
     * Set only by onActivityResult, to the compressed crop file. saveAccountSettings uploads it
     * when non-null, and uploadImageAvatar reports it in ProfileImageUpdated.
     */
    var imageUri: Uri? = null

    override fun onReadOnlyAccess() {

    }

    /**
     * Uploads the file as a multipart part named "file". An error response shows its message and
     * re-enables Save without finishing. Success posts the image and upload events, then finishes
     * the activity after a one-second delay.
     */
    private fun uploadImageAvatar(file: File) {
        val call: Observable<ApiResponse<Author>> = QualeVioApi.run {
            QualeVioApi.run { QualeVioApi.endpoints.uploadAvatarImage(AttachmentsHelper.convertFileToMultiPart(file, "file")) }
        }
        call.subscribe({
            val event = it
            Logger.i(TAG, String.format("Error: %s",event.errorMessage))
            if (event.error) {
                mView.baseActivity.runOnUiThread {
                    Toast.makeText(mView.baseActivity, event.errorMessage, Toast.LENGTH_LONG).show()
                    mView.setShowProgressLayout(false)
                    setEnableRightActionBarButton(true)
                }
                return@subscribe
            }
            BusProvider.post(ProfileImageUpdated(imageUri!!))
            BusProvider.post( UploadFileEvent(1, 0, 100))
            // Handler() binds to the Looper of the thread running this callback, so that thread
            // needs one; runOnUiThread then moves finishActivity onto the main thread.
            val handler = Handler()
            handler.postDelayed({
                mView.baseActivity.runOnUiThread {
                    finishActivity()
                }
            }, 1000)
        }, {
            mView.baseActivity.runOnUiThread {
                mView.setShowProgressLayout(false)
                setEnableRightActionBarButton(true)
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                RuntimeException()
            }
        })
    }

    /**
     * RESULT_OK tells the launching activity that the profile was saved.
     */
    private fun finishActivity() {
        mView.setShowProgressLayout(false)
        mView.baseActivity.setResult(Activity.RESULT_OK)
        mView.baseActivity.finish()
    }

    /**
     * Opens the profile questions screen with isEditingProfile set; this screen stays open beneath
     * it.
     */
    fun onEditProfileQuestions() {
        val intent = Intent(mView.baseActivity, ProfileQuestionsActivity::class.java)
        intent.putExtra("isEditingProfile", true)
        mView.baseActivity.startActivity(intent)
    }

    /**
     * Underlines the whole text: the span runs from 0 to its length with no flags.
     */
    fun underlineText(text: String, textView: TextView) {
        val content = SpannableString(text)
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        textView.setText(content)
    }

    fun onViewTermsClicked() {
        WebViewHelper.showEmbedView(mView.baseActivity, accountSettings?.termsText)
    }

    /**
     * Copies the loaded user into the view. Each field is set only when its value is non-null, so
     * missing values leave the widgets as they were.
     */
    fun preFillUserAccountSettings(accountSettings: AccountSettingsBean) {
        if (accountSettings.isAvatarIncluded) {
            if (accountSettings.user?.avatar != null) {
                mView.setImageProfile(accountSettings.user?.avatar!!)
            }
        }
        if (accountSettings.termsLabel != null) {
            mView.setTermsLabel(accountSettings.termsLabel!!)
        }
        if (accountSettings.user?.firstName != null) {
            mView.firstName.setText(accountSettings.user?.firstName)
        }
        if (accountSettings.user?.lastName != null) {
            mView.lastName.setText(accountSettings.user?.lastName)
        }
        if (accountSettings.user?.email != null) {
            mView.emailAddress.setText(accountSettings.user?.email)
        }
        if (accountSettings.user?.username != null) {
            mView.username.setText(accountSettings.user?.username)
        }
        if (accountSettings.isGenderRequired) {
            mView.genderTextTitle.setText(String.format("%s*", mView.baseActivity.getString(R.string.gender)))
        }
        if (accountSettings.isAgeIncluded) {
            //Account for birthday and age if available here
            if (accountSettings.user?.birthDate != null) {
                // birthDate is epoch milliseconds. Without it, bdCal keeps the date set in init,
                // and that date is what gets formatted and shown below.
                bdCal!!.time = Date(accountSettings.user?.birthDate!!)
            }
            val pair = getFormattedBirthdateFromLong(bdCal!!.time.time)
            val title = pair.first
            val d = pair.second
            mView.dateOfBirth.setText(d)
            if (accountSettings.isAgeRequired) {
                mView.birthdayTextInputLayout.setHint(title + "*")
            } else {
                mView.birthdayTextInputLayout.setHint(title)
            }
        }
        if(accountSettings.termsLabel != null) {
            underlineText(accountSettings.termsLabel.toString(), mView.viewTermsLabel)
        }
        if (accountSettings.user?.gender != null) {
            val genderSelected = accountSettings.user?.gender
            if (genderSelected != null) {
                // Maps the stored value to spinner positions that match the strings
                // saveAccountSettings sends. NON_BINARY contains binary and goes to 3, and
                // NONE_ABOVE contains none and goes to 4. Anything else, such as
                // PREFER_NOT_ANSWER, goes to 5. Position 0 is never selected here.
                when {
                    genderSelected.equals("MALE", ignoreCase = true) -> {
                        mView.gender.setSelection(1)
                    }
                    genderSelected.equals("FEMALE", ignoreCase = true) -> {
                        mView.gender.setSelection(2)
                    }
                    genderSelected.contains("binary", ignoreCase = true) -> {
                        mView.gender.setSelection(3)
                    }
                    genderSelected.contains("none", ignoreCase = true) -> {
                        mView.gender.setSelection(4)
                    }
                    else -> {
                        mView.gender.setSelection(5)
                    }
                }
            }
        }
    }

    /**
     * This method returns a pair which stores the appropriate title
     * and birthdate format based on the account settings response from the API
     */
    fun getFormattedBirthdateFromLong(l: Long?): Pair<String?, String?> {
        // Picks title and formatter from the two inclusion flags. Both flags true gives the full
        // date, day only uses the formatter without month, month only uses the one without day,
        // and neither uses the one without month and day. accountSettings must be loaded or the !!
        // throws. A null input still returns the title, paired with a null date string.
        val title: String?
        val birthDateString: String?
        if (accountSettings!!.isBirthMonthIncluded && accountSettings!!.isBirthDayIncluded) {
            title = (mView.baseActivity.getString(R.string.date_of_birth))
            birthDateString = if (l != null)
                DateHelper.getFormattedBirthDate(l)
            else
                null
        } else if (!accountSettings!!.isBirthMonthIncluded && accountSettings!!.isBirthDayIncluded) {
            title = (mView.baseActivity.getString(R.string.date_of_birth_no_month))
            birthDateString = if (l != null)
                DateHelper.getFormattedBirthDateWithoutMonth(l)
            else
                null
        } else if (accountSettings!!.isBirthMonthIncluded && !accountSettings!!.isBirthDayIncluded) {
            title = (mView.baseActivity.getString(R.string.date_of_birth_no_day))
            // Only this branch writes the hint here; during prefill the caller sets the hint again
            // right afterwards.
            mView.birthdayTextInputLayout.setHint(title)
            birthDateString = if (l != null)
                DateHelper.getFormattedBirthDateWithoutDay(l)
            else
                null

        } else {
            title = (mView.baseActivity.getString(R.string.date_of_birth_no_month_no_day))
            birthDateString = if (l != null)
                DateHelper.getFormattedBirthDateWithoutMonthAndDay(l)
            else
                null
        }
        return Pair(title, birthDateString)
    }

    /**
     * Save is enabled only while the box is checked, shown at full opacity when enabled and dimmed
     * to half otherwise.
     */
    fun onTermsCheckBoxChecked(checked: Boolean) {
        setEnableRightActionBarButton(checked)
        setRightActionBarAlpha(if (checked) 1F else 0.5F)
    }

    /**
     * Loads the settings once on create. The response data becomes the shared accountSettings that
     * formatting and saving read through !!, so those throw if this load has not succeeded.
     */
    fun preProcessUserAccount() {
        mView.setShowProgressLayout(true)
        val accountSettingsCall: Observable<ApiResponse<AccountSettingsBean>> = QualeVioApi.run {
            QualeVioApi.endpoints.getUserAccount()
        }
        accountSettingsCall.subscribe({
            val response = it
            accountSettings = response.data
            if (accountSettings?.isAvatarIncluded == true) {
                mView.profileImageView?.visibility = View.VISIBLE
                mView.promptUploadText?.visibility = View.VISIBLE
            }
            // The gender and birthday rows follow the server flags, and the terms checkbox and
            // agreement are hidden after a successful load.
            mView.setShowGender(accountSettings!!.isGenderIncluded)
            mView.setShowBirthday(accountSettings!!.isAgeIncluded)
            mView.setShowTermsCheckbox(false)
            mView.setShowAgreeToTerms(false)
            preFillUserAccountSettings(accountSettings!!)
            mView.setShowProgressLayout(false)
        }, {
            it.printStackTrace()
            mView.baseActivity.runOnUiThread {
                mView.setShowProgressLayout(false)
                // Save needs the loaded settings. The terms block is hidden as on success, since
                // checking its box would enable Save again.
                mView.setShowAgreeToTerms(false)
                setEnableRightActionBarButton(false)
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onApiError(error: String) {
        mView.setShowProgressLayout(false)
    }

    /**
     * Spinner positions follow the order of R.array.genders; the position numbers used when
     * prefilling and saving depend on that order.
     */
    fun setupGenderAdapter() {
        val genderArray = mView.baseActivity.resources.getStringArray(R.array.genders)
        val spinnerAdapter = ArrayAdapter(mView.baseActivity, android.R.layout.simple_spinner_dropdown_item, genderArray)
        mView.setSpinnerAdapter(spinnerAdapter)
    }

    /**
     * Opens the picker at bdCal's current date. The listener writes the chosen date back into
     * bdCal, which saveAccountSettings later sends.
     */
    fun onDateOfBirthEditTextClicked() {
        var pd: DatePickerDialog? = null
        val listener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            bdYear = year
            bdDay = dayOfMonth
            bdCal!!.set(Calendar.YEAR, year)
            // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored
            // unchanged: picking March gives monthOfYear 2, stored as MONTH 2.
            bdCal!!.set(Calendar.MONTH, monthOfYear)
            bdCal!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val pair = getFormattedBirthdateFromLong(bdCal!!.time.time)
            val s = pair.second
            if (s != null) {
                mView.updateDateText(s)
            }
        }
        // The listener does not update bdMonth, so all three fields are reread from bdCal each
        // time the dialog opens.
        bdYear = bdCal!!.get(Calendar.YEAR)
        bdMonth = bdCal!!.get(Calendar.MONTH)
        bdDay = bdCal!!.get(Calendar.DAY_OF_MONTH)
        pd = DatePickerDialog(mView.baseActivity,
                listener, bdYear, bdMonth, bdDay)
        pd.show()
    }

    /**
     * Collects the text fields into a string map and sends it. Gender and birth date are added
     * only when the settings include them. The response decides whether the screen closes, uploads
     * an avatar first, or stays open with Save re-enabled.
     */
    fun saveAccountSettings() {
        mView.setShowProgressLayout(true)
        val accountSettingMap = HashMap<String, String?>()
        accountSettingMap["firstName"] = mView.firstName.text.toString()
        accountSettingMap["lastName"] = mView.lastName.text.toString()
        accountSettingMap["username"] = mView.username.text.toString()
        accountSettingMap["email"] = mView.emailAddress.text.toString()
        if (accountSettings!!.isGenderIncluded) {
            // Position 0 sends no gender key at all. Positions 1 to 4 map to fixed values and any
            // higher position maps to PREFER_NOT_ANSWER, the reverse of the prefill mapping.
            if (mView.gender.selectedItemPosition != 0) {
                val genderString: String?
                when (mView.gender.selectedItemPosition) {
                    1 -> genderString = "MALE"
                    2 -> genderString = "FEMALE"
                    3 -> genderString = "NON_BINARY"
                    4 -> genderString = "NONE_ABOVE"
                    else -> genderString = "PREFER_NOT_ANSWER"
                }
                accountSettingMap["gender"] = genderString
            }
        }
        // The birth date is sent in the full DateHelper format whatever the month and day flags
        // are, and only when the field shows text.
        if (accountSettings!!.isAgeIncluded && mView.dateOfBirth.text.toString().isNotBlank()) {
            val d = DateHelper.getFormattedBirthDate(bdCal!!.time.time)
            if (d != null) {
                accountSettingMap["birthDate"] = d
            }
        }

        val accountSettingsCall: Observable<ApiResponse<AccountSettingsBean>> = QualeVioApi.run {
            QualeVioApi.endpoints.saveUserAccount(accountSettingMap)
        }
        accountSettingsCall.subscribe({
            if(it.error) {
                Toast.makeText(mView.baseActivity, it.errorMessage, Toast.LENGTH_LONG).show()
                setEnableRightActionBarButton(true)
                mView.setShowProgressLayout(false)
                return@subscribe
            }
            val response = it
            Logger.i(TAG, String.format("Save User: %s", response.errorMessage))
            // The response must carry a user, or this !! throws inside the callback.
            BusProvider.post(ProfileInfoUpdated(response.data?.user!!))
            // With a new avatar, uploadImageAvatar does the finishing and Save stays disabled
            // meanwhile; otherwise the screen closes now.
            if (imageUri != null) {
                val imageFile = File(imageUri?.path)
                uploadImageAvatar(imageFile)
            } else if (!response.error) {
                finishActivity()
            }
            if (imageUri == null) {
                setEnableRightActionBarButton(true)
            }
        },
                {
                    setEnableRightActionBarButton(true)
                    mView.setShowProgressLayout(false)
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                    RuntimeException()
                })
    }

    /**
     * All four branches call the same full formatter, so the result does not depend on the flags,
     * but accountSettings must still be non-null.
     */
    fun getFormattedBirthdateFromDate(date: Date): String {
        if (!accountSettings!!.isBirthMonthIncluded && !accountSettings!!.isBirthDayIncluded) {
            return DateHelper.getFormattedBirthDate(date.time)
        } else if (!accountSettings!!.isBirthDayIncluded && accountSettings!!.isBirthMonthIncluded) {
            return DateHelper.getFormattedBirthDate(date.time)
        } else if (accountSettings!!.isBirthDayIncluded && !accountSettings!!.isBirthMonthIncluded) {
            return DateHelper.getFormattedBirthDate(date.time)
        } else {
            return DateHelper.getFormattedBirthDate(date.time)
        }
    }

    /**
     * Starts the cropper with an oval, fixed-ratio crop and with rotation and flipping turned off.
     * The result returns to the activity, which must pass it to onActivityResult. Color.parseColor
     * throws IllegalArgumentException if the theme color string cannot be parsed.
     */
    fun onProfileImageClicked() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setAllowFlipping(false)
                .setActivityMenuIconColor(Color.parseColor(MyPreferences.getThemeColor()))
                .setAllowCounterRotation(false)
                .setAllowRotation(false)
                .setFixAspectRatio(true)
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(mView.baseActivity)
    }

    /**
     * Handles only the crop request code. On success the crop is compressed into the external
     * cache dir, and imageUri points at that compressed JPEG. Other result codes, such as a
     * cancel, leave imageUri unchanged.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                imageUri = result.uri
                val file = File(imageUri?.path)
                // Compression runs synchronously on the calling thread at JPEG quality 80.
                // externalCacheDir is null when shared storage is unavailable, and the !! then
                // throws.
                val compressedImageFile = Compressor(mView.baseActivity)
                        .setQuality(80)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(mView.baseActivity.applicationContext.externalCacheDir!!.absolutePath)
                        .compressToFile(file)
                imageUri = Uri.fromFile(compressedImageFile)
                mView.setImageProfile(imageUri!!)
                Logger.i(TAG, String.format("resultUri: %s", imageUri!!.path))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Logger.i(TAG, String.format("Crop error: %s", error?.message))
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
        }
    }
}
