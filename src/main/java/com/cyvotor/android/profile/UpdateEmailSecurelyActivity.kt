/*
 * Lets the user enter and confirm a new email address, acting as the view half of
 * UpdateAccountSecurelyPresenter. The presenter is built with this activity and receives onCreate
 * from it. The only view methods backed by widgets here are setEmailText and the two new-email
 * getters. Every other member of the shared view interface is empty or returns null, because this
 * screen has no phone, password or PIN fields.
 */
package com.cyvotor.android.profile

import android.os.Bundle
import android.widget.EditText
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.UpdateAccountSecurelyPresenter
import com.cyvotor.android.profile.view.UpdateAccountSecurelyView
import net.rimoto.intlphoneinput.IntlPhoneInput

/**
 * Activity where the user can update his email
 */
class UpdateEmailSecurelyActivity : BaseActivity(),
    UpdateAccountSecurelyView {

    /**
     * Created with this activity as its view, so the presenter can call back into the methods
     * below; getPresenter hands this same instance to BaseActivity.
     */
    var mPresenter = UpdateAccountSecurelyPresenter(this)

    lateinit var emailEditText: EditText
    lateinit var newEmailEditText: EditText
    lateinit var confirmNewEmailEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_email_securely)

        mPresenter.onCreate(savedInstanceState)

        emailEditText = findViewById(R.id.email_edit_text)
        newEmailEditText = findViewById(R.id.new_email_edit_text)
        confirmNewEmailEditText = findViewById(R.id.confirm_new_email_edit_text)
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setEmailText(text: String) {
        emailEditText.setText(text)
        // Moves the cursor to the end of the inserted text; for a 13-character address the caret
        // sits at index 13.
        emailEditText.setSelection(text.length)
    }

    /**
     * Left empty, so a presenter request to run the default back handling does nothing here; this
     * activity does not override onBackPressed, so the system back press still behaves normally.
     */
    override fun superOnBackPressed() {
    }

    /**
     * Returns the field's current contents and is never null; an empty field gives an empty
     * string.
     */
    override fun getNewEmailText() = newEmailEditText.text.toString()

    override fun getConfirmEmailText() = confirmNewEmailEditText.text.toString()

    override fun setPhoneText(text: String) {
    }

    override fun setUsernameText(text: String) {
    }

    override fun setShowVerifyPhonePrompt(show: Boolean) {
    }

    override fun setShowPinLayout(show: Boolean) {
    }

    /**
     * This screen has no password, phone or PIN input, so these getters return null and the
     * matching setters are no-ops.
     */
    override fun getOldPasswordText(): String? {
        return null
    }

    override fun getPhoneNumber(): IntlPhoneInput? {
        return null
    }

    override fun getPasswordText(): String? {
        return null
    }

    override fun getConfirmPasswordText(): String? {
        return null
    }

    override fun getSMSPinEntry(): String? {
        return null
    }

    override fun setShowSkip(show: Boolean) {
    }
}
