/*
 * Account settings screen that acts as the view half of a presenter pair. onCreate binds every
 * widget, sends clicks, checkbox changes and activity results to AccountSettingsPresenter, then
 * starts the presenter. The presenter drives the screen back through the AccountSettingsView
 * overrides: it shows or hides sections, enables fields, loads the profile image, and reads input
 * straight from the widgets that the getters expose. Widgets must be bound before the presenter
 * runs, since nearly all of them are lateinit fields.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.cyvotor.android.FCApp
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.AccountSettingsPresenter
import com.cyvotor.android.profile.view.AccountSettingsView
import com.google.android.material.textfield.TextInputLayout
import de.hdodenhof.circleimageview.CircleImageView

class AccountSettingsActivity: BaseActivity(), AccountSettingsView {

    /**
     * Built when the instance is constructed, before any layout exists. A view method reached
     * before onCreate binds the lateinit fields would throw UninitializedPropertyAccessException.
     */
    var mPresenter = AccountSettingsPresenter(this)
    /**
     * Nullable, unlike most widgets here, so every use goes through a safe call.
     */
    override var profileImageView: CircleImageView? = null
    lateinit var dateOfBirthEditText: EditText
    lateinit var genderSpinner: Spinner
    /**
     * Nullable and exposed to the presenter only through promptUploadText.
     */
    var promptUploadImageText: TextView? = null
    lateinit var spinnerBottomLine: View
    lateinit var termsCheckBox: CheckBox
    lateinit var termsTitleText: TextView
    lateinit var firstNameEditText: EditText
    lateinit var firstNameInputTextLayout: TextInputLayout
    lateinit var lastNameEditText: EditText
    lateinit var lastNameInputTextLayout: TextInputLayout
    lateinit var emailAddressEditText: EditText
    lateinit var usernameEditText: EditText
    lateinit var progressLayout: RelativeLayout
    lateinit var viewTermsText: TextView
    lateinit var acceptTermsText: TextView
    lateinit var termsLayout: RelativeLayout
    lateinit var birthdayInputLayout: TextInputLayout
    lateinit var emailTextInput: TextInputLayout
    lateinit var editProfileQuestionsLayout: RelativeLayout
    lateinit var genderText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        // All lookups finish before mPresenter.onCreate at the end of this method, so presenter
        // callbacks always find bound widgets.
        dateOfBirthEditText = findViewById(R.id.dateOfBirthEditText)
        genderSpinner = findViewById(R.id.genderSpinner)
        promptUploadImageText = findViewById(R.id.promptUploadImageText)
        profileImageView = findViewById(R.id.profileImageView)
        spinnerBottomLine = findViewById(R.id.spinnerBottomLine)
        termsCheckBox = findViewById(R.id.termsCheckBox)
        termsTitleText = findViewById(R.id.termsTitleText)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        firstNameInputTextLayout = findViewById(R.id.firstNameInputTextLayout)
        lastNameInputTextLayout = findViewById(R.id.lastNameInputTextLayout)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        emailAddressEditText = findViewById(R.id.emailAddressEditText)
        usernameEditText = findViewById(R.id.usernameEditText)
        progressLayout = findViewById(R.id.progressLayout)
        viewTermsText = findViewById(R.id.viewTermsText)
        acceptTermsText = findViewById(R.id.acceptTermsText)
        birthdayInputLayout = findViewById(R.id.birthdayInputLayout)
        emailTextInput = findViewById(R.id.emailAddressTextInput)
        editProfileQuestionsLayout = findViewById(R.id.editProfileQuestionsLayout)
        profileImageView = findViewById(R.id.profileImageView)
        genderText = findViewById(R.id.genderText)
        termsLayout = findViewById(R.id.termsLayout)
        // Tapping the date field never allows typing; it hands control to the presenter instead.
        // This works together with the input settings below.
        dateOfBirthEditText.setOnClickListener {
            mPresenter.onDateOfBirthEditTextClicked()
        }

        // Registered before mPresenter.onCreate, so a checked state the presenter sets
        // programmatically also reaches onTermsCheckBoxChecked.
        termsCheckBox.setOnCheckedChangeListener { _, isChecked ->
            mPresenter.onTermsCheckBoxChecked(isChecked)
        }

        profileImageView?.setOnClickListener {
            mPresenter.onProfileImageClicked()
        }

        viewTermsText.setOnClickListener {
            mPresenter.onViewTermsClicked()
        }

        editProfileQuestionsLayout.setOnClickListener {
            mPresenter.onEditProfileQuestions()
        }

        // TYPE_NULL keeps the soft keyboard away. Disabling focus in touch mode makes the first
        // tap deliver a click rather than only taking focus.
        dateOfBirthEditText.inputType = InputType.TYPE_NULL
        dateOfBirthEditText.isFocusableInTouchMode = false

        // Runs last so that the layout, fields and listeners are all in place, with the saved
        // state passed through.
        mPresenter.onCreate(savedInstanceState)

    }

    override val promptUploadText: TextView? get() {
        return promptUploadImageText
    }

    /**
     * The caller that started this screen receives RESULT_CANCELED when the user leaves with back.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }

    /**
     * Forwarded without checking requestCode or resultCode, so the presenter interprets every
     * returned result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Hands BaseActivity the same instance held in mPresenter.
     */
    override fun getPresenter(): BasePresenter? {
        return mPresenter
    }

    override fun updateDateText(text: String) {
        // EDITABLE keeps the stored text an Editable, the same kind the user-facing EditText
        // normally holds.
        dateOfBirthEditText.setText(text, TextView.BufferType.EDITABLE)
    }

    override fun setSpinnerAdapter(adapter: ArrayAdapter<String>) {
        genderSpinner.adapter = adapter
    }

    /**
     * GONE rather than INVISIBLE, so the hidden birthday field also gives up its space in the
     * layout.
     */
    override fun setShowBirthday(show: Boolean) {
        birthdayInputLayout.visibility = if(show) View.VISIBLE else View.GONE
    }

    override fun setShowDatePicker(show: Boolean) {
    }

    /**
     * The spinner, its title and its underline always change together, so neither a label nor a
     * line is left without the spinner.
     */
    override fun setShowGender(show: Boolean) {
        genderSpinner.visibility = if(show) View.VISIBLE else View.GONE
        genderText.visibility = if(show) View.VISIBLE else View.GONE
        spinnerBottomLine.visibility = if(show) View.VISIBLE else View.GONE
    }

    /**
     * Hides only the box itself; setShowAgreeToTerms controls the whole terms layout.
     */
    override fun setShowTermsCheckbox(show: Boolean) {
        termsCheckBox.visibility = if(show) View.VISIBLE else View.GONE
    }

    override fun setShowAgreeToTerms(show: Boolean) {
        termsLayout.visibility = if(show) View.VISIBLE else View.GONE
    }

    override fun setTermsLabel(text: String) {
        termsTitleText.text = text
    }

    /**
     * These getters return the live widgets, not copies of their text, so the presenter reads and
     * edits the current input directly.
     */
    override val firstName: EditText get() {
        return firstNameEditText
    }

    override val lastName: EditText get() {
        return lastNameEditText
    }

    override val emailAddress: EditText get() {
        return emailAddressEditText
    }

    override val username: EditText get() {
        return usernameEditText
    }

    override val gender: Spinner get() {
        return genderSpinner
    }

    override val dateOfBirth: EditText get() {
        return dateOfBirthEditText
    }

    override val termsCheckbox: CheckBox get() {
        return termsCheckBox
    }

    override fun setShowProgressLayout(show: Boolean) {
        progressLayout.visibility = if(show) View.VISIBLE else View.GONE
    }

    /**
     * String sources go through loadRedirectedImage and Uri sources through loadImage below.
     * Either call is skipped when profileImageView is null.
     */
    override fun setImageProfile(imageUri: String) {
        profileImageView?.let {
            FCApp.imageHelper.loadRedirectedImage(imageUri, it, true, false)
        }
    }

    override fun setImageProfile(imageUri: Uri) {
        profileImageView?.let {
            FCApp.imageHelper.loadImage(imageUri, it)
        }
    }

    override val viewTermsLabel: TextView get() {
        return viewTermsText
    }

    override val iAcceptTermsText: TextView get() {
        return acceptTermsText
    }

    override fun setShowEmail(show: Boolean) {
        emailTextInput.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Enabling differs from showing: a disabled field stays visible with its value but can't be
     * edited.
     */
    override fun setEnableUsername(enable: Boolean) {
        usernameEditText.isEnabled = enable
    }

    override fun setEnableEmail(enable: Boolean) {
        emailAddressEditText.isEnabled = enable
    }

    /**
     * Hiding the TextInputLayout also hides its hint and error along with the EditText inside it.
     */
    override fun setShowEditFirstName(show: Boolean) {
        firstNameInputTextLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowEditLastName(show: Boolean) {
        lastNameInputTextLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override val birthdayTextInputLayout: TextInputLayout get() {
        return birthdayInputLayout
    }

    override val genderTextTitle: TextView get() {
        return genderText
    }

    /**
     * Hides the whole tappable row, so its click listener can no longer fire while it is GONE.
     */
    override fun setShowEditProfileQuestions(show: Boolean) {
        editProfileQuestionsLayout.visibility = if(show) View.VISIBLE else View.GONE
    }
}
