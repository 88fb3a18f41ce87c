/*
 * Runs the account verification screen, where the user gets a code by email or SMS and enters it
 * before a secure account change. On create it loads the user's account to label the send buttons,
 * and hides the SMS option when the account has no mobile digits. Sending and validating a code
 * each go through the API endpoints, and the shared sendType field picks the channel used for
 * sending. A valid code marks the session verified, opens the email, password or phone update
 * screen chosen by the calling intent's action, and finishes with RESULT_OK.
 */
package com.cyvotor.android.profile.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.SendToUpdateCode
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.ResetPasswordActivity
import com.cyvotor.android.profile.UpdateEmailSecurelyActivity
import com.cyvotor.android.profile.UpdatePhoneSecurelyActivity
import com.cyvotor.android.profile.view.VerifyAccountView

class VerifyAccountPresenter(val mView: VerifyAccountView) : BasePresenter(mView) {

    /**
     * sendVerification reads this field, so the SMS and email handlers set it first; resend reuses
     * the last channel chosen, which starts as EMAIL.
     */
    var sendType = SendToUpdateCode.EMAIL

    override fun getActionBarTitle(): String = mView.baseActivity.getString(R.string.verify_account_title)

    override fun onReadOnlyAccess() = Unit

    override fun onCreateChild(savedInstance: Bundle?) {
        mView.setUIThemeColor()

        mView.setShowActionBar(false)
        // Pressing the keyboard's "next" action submits the code as if verify were tapped, and
        // returning true consumes the event.
        mView.codeEditText?.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                onVerifyButtonClicked()
                return@OnEditorActionListener true
            }

            false
        })

        setRightActionBarTitleOnClickListener {
            // The button is disabled before the request starts.
            setEnableRightActionBarButton(false)
            onVerifyButtonClicked()
        }

        loadUser()
    }

    private fun onSuccessfulVerification() {
        // The verified flag is stored before the next screen opens.
        MyPreferences.setVerifiedSession(true)

        val action = mView.baseActivity.intent.action
        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)

        // For example, UPDATE_PASSWORD_REQUEST opens ResetPasswordActivity, while any action not
        // matched here, null included, opens the phone update screen.
        val intent = when (action) {
            UpdateAccountSecurelyPresenter.UPDATE_EMAIL_REQUEST -> Intent(mView.baseActivity, UpdateEmailSecurelyActivity::class.java)
            UpdateAccountSecurelyPresenter.UPDATE_PASSWORD_REQUEST -> Intent(mView.baseActivity, ResetPasswordActivity::class.java)
            else -> Intent(mView.baseActivity, UpdatePhoneSecurelyActivity::class.java)
        }

        // The original action is passed on so the next screen receives the same request type.
        intent.putExtra("action", action)

        mView.baseActivity.startActivity(intent)

        mView.baseActivity.run {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun loadUser() {
        this.onLoadUser()

        QualeVioApi.run { QualeVioApi.endpoints.getUserAccount() }
                .subscribe({
                    if (it.data?.user?.email != null) {
                        val email = it.data?.user?.email!!.take(6)
                        mView.setEmailButtonText(mView.baseActivity.getString(R.string.send_email).format(email))
                    }

                    if (it.data?.user?.mobileDigits != null) {
                        // Keeps the last four digits for the send_sms label; for example
                        // "5551234567" gives "4567".
                        val phoneEnding = it.data?.user!!.mobileDigits!!.substring(it.data?.user!!.mobileDigits!!.length - 4)
                        mView.setPhoneButtonText(mView.baseActivity.getString(R.string.send_sms).format(phoneEnding))
                    } else {
                        // Only allow user to send email verification if they didn't have a phone number
                        mView.setShowSMSButton(false)
                    }

                    onDoneLoadingUser()
                }, { e ->
                    onDoneLoadingUser()
                    // The buttons are restored before the alert so the screen is not left on the
                    // progress indicator.
                    mView.baseActivity.showAPIAlert()
                })
    }

    private fun onSendVerification()
    {
        mView.setShowProgress(true)
        mView.setShowButtonsLayout(false)
    }

    private fun sendVerification() {
        onSendVerification()

        QualeVioApi.run { QualeVioApi.endpoints.generateUpdateCodeVerification(sendType) }.subscribe({
            onVerificationSent()
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.code_sent), Toast.LENGTH_LONG).show()
        }, { e ->
            onDoneLoadingUser()
            // On failure the channel buttons come back, so the user can try sending again.
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
        })
    }

    private fun showSendCodeView() {
        // Returns from code entry to the channel buttons and hides the keyboard.
        mView.setShowVerifyCode(false)
        mView.setShowButtonsLayout(false)
        mView.setShowProgress(false)
        mView.setShowButtonsLayout(true)
        mView.codeEditText?.clearFocus()
        KeyboardHelper.hideSoftKeyboard(mView.baseActivity, mView.codeEditText!!)
    }

    private fun onVerificationSent()
    {
        // Switches to code entry: the input and resend button appear, the channel buttons and
        // progress are hidden, and the keyboard opens on the code field.
        mView.setShowVerifyCode(true)
        mView.setShowButtonsLayout(true)
        mView.setShowProgress(false)
        mView.setShowButtonsLayout(false)
        mView.codeEditText?.requestFocus()
        // Resend goes back to the channel choice instead of sending at once.
        mView.resendBtn?.setOnClickListener {
            showSendCodeView()
        }
        KeyboardHelper.showKeyboard(mView.baseActivity, mView.codeEditText!!)
    }

    override fun onApiError(error: String) = Unit

    fun onLoadUser()
    {
        mView.setShowButtonsLayout(false)
        mView.setShowProgress(true)
    }

    fun onDoneLoadingUser()
    {
        mView.setShowButtonsLayout(true)
        mView.setShowProgress(false)
    }

    fun onVerifyButtonClicked() {
        val code = mView.code
        QualeVioApi.run { QualeVioApi.endpoints.validateUpdateCodeVerification(code) }.subscribe({
            // Success moves on; a server message is shown as is; an error without a message falls
            // back to the generic invalid code text.
            if (!it.error) {
                onSuccessfulVerification()
            } else if (it.errorMessage != null) {
                mView.showAlertDialogWithDismiss(mView.baseActivity.getString(R.string.dialog_alert_title), it.errorMessage!!)
            } else {
                mView.showAlertDialogWithDismiss(mView.baseActivity.getString(R.string.invalid_code_title),
                        mView.baseActivity.getString(R.string.invalid_code_description))
            }
        }, { e ->
            e.printStackTrace()
            mView.baseActivity.showAPIAlert()
        })
    }

    fun onResendButtonClicked() = sendVerification()

    fun onSMSButtonClicked() {
        sendType = SendToUpdateCode.MOBILE
        sendVerification()
    }

    fun onEmailButtonClicked() {
        sendType = SendToUpdateCode.EMAIL
        sendVerification()
    }

    fun onCancelClicked() = mView.baseActivity.finish()

    /**
     * Skips sending and opens code entry for a code the user already has.
     */
    fun onAlreadyHaveCodeClicked() = onVerificationSent()
}
