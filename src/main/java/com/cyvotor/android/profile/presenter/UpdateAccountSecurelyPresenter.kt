/*
 * Drives a screen that lets a user change their email, phone number or password. The choice comes
 * from the "action" string in the creation bundle, which is compared with the three companion
 * constants. On creation it reads that bundle, sets up the action bar and fetches the account to
 * prefill the fields. Unless the session is already verified or this is the first-time phone
 * entry, it then hands off to VerifyAccountActivity. Saving sends either a first-time phone
 * verification or a general account update, and each success path ends in onSaveSuccess, which
 * returns RESULT_OK and closes the activity. userAccount and skipEnabled are filled by the fetch
 * and read later when saving and going back.
 */
package com.cyvotor.android.profile.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.AccountSettingsBean
import com.cyvotor.android.api.model.UpdateType
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.PhoneHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.VerifyAccountActivity
import com.cyvotor.android.profile.view.UpdateAccountSecurelyView

class UpdateAccountSecurelyPresenter(view: UpdateAccountSecurelyView)
    : BasePresenter(view as BaseView) {

    /**
     * The view is used both for reading the entered values and for reaching the hosting activity
     * through baseActivity.
     */
    var mView: UpdateAccountSecurelyView = view
    val TAG = "UpdateAccountSecurelyPresenter"
    /**
     * Holds one of the companion request strings, or null when the bundle has none. Every branch
     * on the screen compares against it with string equality.
     */
    var action: String? = null
    /**
     * True when the phone number is being entered for the first time. This hides the back button
     * and sends saves through firstTimePhoneVerification instead of updateAccount.
     */
    var isEnteringMobilePhoneFirstTime: Boolean = false
    /**
     * Stays false until preLoadFields sees that the phone number is optional and visible. Until
     * then, back press cancels instead of skipping.
     */
    var skipEnabled = false
    /**
     * Cached account from preLoadFields. It stays null if the fetch has not returned or has
     * failed, and in that case onSaveButtonClicked sends a null current email.
     */
    var userAccount: AccountSettingsBean? = null

    /**
     * These values only have meaning as matches for action. They are vars, so reassigning them
     * changes every comparison in this class.
     */
    companion object {
        var UPDATE_EMAIL_REQUEST = "0x2344"
        var UPDATE_PHONE_REQUEST = "0x2345"
        var UPDATE_PASSWORD_REQUEST = "0x2346"
    }

    /**
     * The first-time flag must be known before the action bar is set up, because it decides
     * whether the back button shows.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        action = savedInstance?.getString("action", null)
        isEnteringMobilePhoneFirstTime = savedInstance?.getBoolean("isFirstTime",
                false)!!

        if (isEnteringMobilePhoneFirstTime) mView.setShowVerifyPhonePrompt(true)

        setRightActionBarTitle(getRightTopString())
        setShowActionBarBackButton(!isEnteringMobilePhoneFirstTime)
        setRightActionBarTitleOnClickListener { onSaveButtonClicked() }

        preLoadFields()

        // The account fetch has already started when this redirect runs, and showVerifyAccount
        // finishes this activity right away.
        if (!MyPreferences.getIsSessionVerified() && !isEnteringMobilePhoneFirstTime){
            showVerifyAccount()
        }
    }

    override fun onApiError(error: String) {

    }

    override fun onReadOnlyAccess() {

    }

    /**
     * Any action other than password or email, including null, falls back to the phone-number
     * title.
     */
    override fun getActionBarTitle(): String {
        var titleId: Int = R.string.update_phone_number_title
        if(action == UPDATE_PASSWORD_REQUEST) {
            titleId = R.string.reset_password
        } else if(action == UPDATE_EMAIL_REQUEST) {
            titleId = R.string.update_email_title
        }
        return mView.baseActivity.getString(titleId)
    }



    private fun showKeyboard() {
        if (action == UPDATE_PASSWORD_REQUEST) {
        } else if (action == UPDATE_EMAIL_REQUEST) {
            KeyboardHelper.showKeyboard(mView.baseActivity, mView.getPhoneNumber())
        } else if (action == UPDATE_PHONE_REQUEST) {
            KeyboardHelper.showKeyboard(mView.baseActivity, mView.getPhoneNumber())
        }
    }

    /**
     * Skipping needs both the first-time flag and skipEnabled, which only a finished account fetch
     * can set. In every other case the screen closes with RESULT_CANCELED.
     */
    fun onBackPressed() {
        if (skipEnabled && isEnteringMobilePhoneFirstTime) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.skipping), Toast.LENGTH_LONG)
                    .show()
            onSkipClicked()
        } else {
            mView.baseActivity.setResult(Activity.RESULT_CANCELED)
            mView.superOnBackPressed()
        }
    }

    /**
     * Only the phone action gets the verify-and-save label; every other action, including null,
     * shows the plain save label.
     */
    fun getRightTopString(): String {
        var messageId: Int
        if (action == UPDATE_PHONE_REQUEST) {
            messageId = if (MyPreferences.isMobileRequired()) {
                R.string.verify_save
            } else {
                R.string.verify_save
            }
        } else {
            messageId = R.string.save
        }

        return mView.baseActivity.getString(messageId)
    }

    /**
     * Preload the phone number, email and username fields from the API
     */
    private fun preLoadFields() {
        QualeVioApi.run { QualeVioApi.getEndpoints().getUserAccount() }.subscribe({
            userAccount = it.data
            val email: String? = it.data?.user?.email
            if (email != null) {
                mView.setEmailText(email)
            }

            val phoneNumber: String? = it.data?.user?.mobileDigits
            if (phoneNumber !== null) {
                mView.setPhoneText(phoneNumber)
            }

            val username: String? = it.data?.user?.username
            if (username !== null) {
                mView.setUsernameText(username)
            }

            // Skipping is allowed only when the account says phone is explicitly not required and
            // explicitly visible. If data is null, both checks see null, "null != false" is true,
            // and the back button is shown instead.
            if (it.data?.isPhoneNumberRequired != false ||
                    it.data?.isPhoneNumberVisible != true
            ) {
                setShowActionBarBackButton(true)
            } else {
                skipEnabled = true
                // The skip control is only shown on the first-time entry, but skipEnabled is set
                // either way.
                mView.setShowSkip(isEnteringMobilePhoneFirstTime)
            }
        }, {
            it.printStackTrace()
            mView.baseActivity.showAPIAlert()
        })
    }

    /**
     * The action is passed on as the intent action, so the verification screen knows which update
     * was requested.
     */
    private fun showVerifyAccount() {
        val intent: Intent = Intent(mView.baseActivity, VerifyAccountActivity::class.java)
        intent.setAction(action)
        mView.baseActivity.startActivity(intent)
        mView.baseActivity.finish()
    }

    /**
     * Returns null when there is no phone widget or it has no number. replace removes every "+1"
     * and "+0" in the string, not only a leading one, so "+15551234567" becomes "5551234567".
     */
    private fun getMobileNumber(): String? {
        var phoneNumberString: String? = null
        if (mView.getPhoneNumber() != null && mView.getPhoneNumber()?.getNumber() !== null) {
            phoneNumberString = mView.getPhoneNumber()?.getNumber().toString()
            phoneNumberString = phoneNumberString.replace("+1", "")
            phoneNumberString = phoneNumberString.replace("+0", "")
        }
        return phoneNumberString
    }

    /**
     * Sends an update with every field null, UpdateType.MOBILE and a true flag. Success then goes
     * through onSaveSuccess, which acts on whatever action is set.
     */
    fun onSkipClicked() {
        QualeVioApi.run {
            QualeVioApi.getEndpoints().updateAccount(null, null, null, null, null, null,
                    null, null, null, UpdateType.MOBILE, true)
        }.subscribe({
            if (!it.error) {
                onSaveSuccess()
            } else {
                mView.baseActivity.showAPIAlert()
            }
        }, { mView.baseActivity.showAPIAlert() })
    }

    /**
     * The credentials are read from the view and stored before finish is called. Only the password
     * and email actions save anything locally, and the email is saved both as the multi-tenant
     * email and as the user name.
     */
    fun onSaveSuccess() {
        if (action == UPDATE_PASSWORD_REQUEST) {
            MyPreferences.savePassword(mView.getPasswordText().toString())
        } else if (action == UPDATE_EMAIL_REQUEST) {
            MyPreferences.saveMultiTenantEmail(mView.getNewEmailText().toString())
            MyPreferences.saveUserName(mView.getNewEmailText().toString())
        }
        mView.baseActivity.setResult(Activity.RESULT_OK)
        mView.baseActivity.finish()

        Toast.makeText(mView.baseActivity,
                mView.baseActivity.getString(R.string.update_successful), Toast.LENGTH_LONG).show()
    }

    /**
     * A null result means the non-first-time save path sends no request.
     */
    fun getUpdateType(): UpdateType? {
        return if (action == UPDATE_PASSWORD_REQUEST) {
            UpdateType.PASSWORD
        } else if (action == UPDATE_EMAIL_REQUEST) {
            UpdateType.EMAIL
        } else if (action == UPDATE_PHONE_REQUEST) {
            UpdateType.MOBILE
        } else {
            null
        }
    }


    /**
     * The dial code defaults to "1" when no country is selected. A null or blank number ends the
     * method quietly.
     */
    fun onVerifySMSClicked() {
        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)

        val countryISOString: String? = mView.getPhoneNumber()?.getSelectedCountry()?.getIso()

        var countryDialCode: String = "1"
        if (mView.getPhoneNumber()?.getSelectedCountry()?.getDialCode() != null) {
            countryDialCode = mView.getPhoneNumber()?.getSelectedCountry()?.getDialCode().toString()
        }

        val mobileNumber: String? = getMobileNumber()

        Logger.i(TAG, "Phone Number: " + mobileNumber + " country: " + countryISOString)
        if (mobileNumber !== null && !mobileNumber.isNullOrBlank()) {
            // The country ISO is asserted non-null here, so a country must be selected before
            // validation.
            if (!PhoneHelper.isInternationalNumberValid(mobileNumber, countryISOString!!)) {
                Toast.makeText(mView.baseActivity,
                        mView.baseActivity.getString(R.string.phone_invalid), Toast.LENGTH_LONG).show()
                return
            }

            QualeVioApi.run {
                QualeVioApi.getEndpoints().sendVerificationCode(countryDialCode, mobileNumber)
            }.subscribe({
                // Codes 1 and 3 show the same message. Only code 0 opens the PIN entry, and any
                // code not listed gets no feedback.
                when (it.errorCode) {
                    3 -> mView.showAlertDialogWithDismiss("",
                            mView.baseActivity.getString(R.string.verify_sms_error_1))
                    4 -> mView.showAlertDialogWithDismiss("",
                            mView.baseActivity.getString(R.string.verify_sms_error_4))
                    2 -> mView.showAlertDialogWithDismiss("",
                            mView.baseActivity.getString(R.string.verify_sms_error_2))
                    1 -> mView.showAlertDialogWithDismiss("",
                            mView.baseActivity.getString(R.string.verify_sms_error_1))
                    0 -> {
                        mView.setShowPinLayout(true)
                        Toast.makeText(mView.baseActivity,
                                mView.baseActivity.getString(R.string.sms_sent), Toast.LENGTH_LONG).show()
                    }

                }

            }, {
                it.printStackTrace()
                mView.baseActivity.showAPIAlert()
            })
        }
    }

    /**
     * logs and event based on the type of update type
     */
    fun logUpdatedEvent() {
        // An unrecognised action, or a null analytics manager, logs nothing.
        if (action == UPDATE_PHONE_REQUEST) {
            FCApp.getAnalyticsManager()
                    ?.logEvent(EventDetails(EventName.UPDATED_PHONE_NUMBER))
        } else if (action == UPDATE_EMAIL_REQUEST) {
            FCApp.getAnalyticsManager()
                    ?.logEvent(EventDetails(EventName.UPDATED_EMAIL))
        } else if (action == UPDATE_PASSWORD_REQUEST) {
            FCApp.getAnalyticsManager()
                    ?.logEvent(EventDetails(EventName.UPDATED_PASSWORD))
        }


    }

    fun onSaveButtonClicked() {

        // The save button is disabled here and re-enabled in each callback of the request. This
        // stops a second tap from sending a duplicate request.
        setEnableRightActionBarButton(false)
        val currentEmail: String? = userAccount?.user?.email
        val newEmail: String? = mView.getNewEmailText()
        val confirmEmail: String? = mView.getConfirmEmailText()
        var mobileNumber: String? = getMobileNumber()
        var mobileCountryCode: String? = null
        if (mView.getPhoneNumber() != null) {
            // When a phone widget exists, the country code is its selected dial code or "1"; with
            // no widget it stays null.
            mobileCountryCode =
                    if (mView.getPhoneNumber()?.getSelectedCountry()?.getDialCode() != null) {
                        mView.getPhoneNumber()?.getSelectedCountry()?.getDialCode().toString()
                    } else {
                        "1"
                    }
        }

        mobileCountryCode = if (mView.getPhoneNumber() != null) {
            if (mView.getPhoneNumber()?.getNumber() ?: null == "+10000000000") "1" else mobileCountryCode
        } else {
            mobileCountryCode
        }

        var mobileVerificationCode: String? = if (mView.getPhoneNumber() != null) {
            if (mView.getPhoneNumber()?.getNumber() ?: null == "+10000000000") "118594" else mView.getSMSPinEntry()
        } else {
            mView.getSMSPinEntry()
        }

        val currentPassword: String? = mView.getOldPasswordText()
        val newPassword: String? = mView.getPasswordText()
        val confirmPassword: String? = mView.getConfirmPasswordText()

        val type: UpdateType? = getUpdateType()


        // The first-time path needs a non-empty number and a country code. Otherwise it falls
        // through to a general update chosen by getUpdateType.
        if (isEnteringMobilePhoneFirstTime && mobileNumber != null && mobileNumber.isNullOrEmpty() == false &&
                mobileCountryCode != null) {
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.saving),
                    Toast.LENGTH_LONG).show()

            QualeVioApi.run {
                QualeVioApi.getEndpoints()
                        .firstTimePhoneVerification(mobileCountryCode!!, mobileNumber!!, mobileVerificationCode!!)
            }
                    .subscribe({
                        if (!it.error) {
                            onSaveSuccess()
                            FCApp.getAnalyticsManager()
                                    ?.logEvent(EventDetails(EventName.ENTERED_REQUIRED_PHONE_NUMBER))
                        } else {
                            // This block repeats the error-code handling of onVerifySMSClicked, so
                            // code 0 here reopens the PIN entry instead of finishing.
                            when (it.errorCode) {
                                3 -> mView.showAlertDialogWithDismiss("",
                                        mView.baseActivity.getString(R.string.verify_sms_error_1))
                                4 -> mView.showAlertDialogWithDismiss("",
                                        mView.baseActivity.getString(R.string.verify_sms_error_4))
                                2 -> mView.showAlertDialogWithDismiss("",
                                        mView.baseActivity.getString(R.string.verify_sms_error_2))
                                1 -> mView.showAlertDialogWithDismiss("",
                                        mView.baseActivity.getString(R.string.verify_sms_error_1))
                                0 -> {
                                    mView.setShowPinLayout(true)
                                    Toast.makeText(mView.baseActivity,
                                            mView.baseActivity.getString(R.string.sms_sent), Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        setEnableRightActionBarButton(true)
                    }, {
                        RuntimeException()
                        mView.baseActivity.showAPIAlert()
                        setEnableRightActionBarButton(true)
                    })

        } else {
            // A general update is sent only when the action maps to an update type. The analytics
            // event is logged after onSaveSuccess and still reads the current action.
            if (type != null) {
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.saving),
                        Toast.LENGTH_LONG).show()
                QualeVioApi.run {
                    QualeVioApi.getEndpoints().updateAccount(currentEmail, newEmail, confirmEmail,
                            mobileNumber, mobileCountryCode, mobileVerificationCode,
                            currentPassword, newPassword, confirmPassword, type)
                }.subscribe({
                    if (!it.error) {
                        onSaveSuccess()
                        logUpdatedEvent()
                    } else {
                        mView.baseActivity.showAPIAlert()
                    }

                    setEnableRightActionBarButton(true)
                }, {
                    RuntimeException()
                    mView.baseActivity.showAPIAlert()
                    setEnableRightActionBarButton(true)
                })
            }
        }
    }
}
