/*
 * Lets the user change their password through UpdateAccountSecurelyPresenter. The activity binds
 * the old, new and confirm password fields, and the presenter reads them through the getters. It
 * uses the same view interface as the email and phone screens, so every email, phone and SMS
 * member here returns null or does nothing.
 */
package com.cyvotor.android.profile

import android.os.Bundle
import android.widget.EditText
import android.widget.ProgressBar
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.UpdateAccountSecurelyPresenter
import com.cyvotor.android.profile.view.UpdateAccountSecurelyView
import net.rimoto.intlphoneinput.IntlPhoneInput

class ResetPasswordActivity : BaseActivity(), UpdateAccountSecurelyView {
    lateinit var newPasswordEditText: EditText
    lateinit var confirmPasswordEditText: EditText
    lateinit var oldPasswordEditText: EditText
    lateinit var progressBar: ProgressBar
    /**
     * Built during construction with this activity as its view, before onCreate binds any field,
     * so calling the text getters that early throws UninitializedPropertyAccessException.
     */
    var mUpdateSecurelyPresenter = UpdateAccountSecurelyPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        progressBar = findViewById(R.id.progressBar)
        oldPasswordEditText = findViewById(R.id.oldPasswordEditText)
        newPasswordEditText = findViewById(R.id.newPasswordEditText)
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText)

        // Runs only after all four views are bound, so the presenter may read the fields from here
        // on.
        mUpdateSecurelyPresenter.onCreate(savedInstanceState)
    }

    override fun getPresenter(): BasePresenter = mUpdateSecurelyPresenter

    override fun setUsernameText(text: String) {
    }

    override fun setEmailText(text: String) {
    }

    /**
     * Reads the field on each call, and an empty field gives an empty string, not null.
     */
    override fun getPasswordText(): String = newPasswordEditText.text.toString()

    override fun getConfirmPasswordText(): String = confirmPasswordEditText.text.toString()

    override fun getOldPasswordText(): String = oldPasswordEditText.text.toString()

    /**
     * Null tells the presenter this screen has no new-email input, and the confirm, phone and SMS
     * getters below do the same.
     */
    override fun getNewEmailText(): String? = null

    override fun getConfirmEmailText(): String? = null

    override fun getPhoneNumber(): IntlPhoneInput? = null

    override fun setPhoneText(text: String) {
    }

    override fun setShowVerifyPhonePrompt(showVerifyPhonePrompt: Boolean) {
    }

    override fun getSMSPinEntry(): String? = null

    override fun setShowPinLayout(showPinLayout: Boolean) {
    }

    override fun setShowSkip(showSkip: Boolean) {
    }

    /**
     * Does nothing, so a presenter call to it leaves the screen as it is.
     */
    override fun superOnBackPressed() {
    }
}
