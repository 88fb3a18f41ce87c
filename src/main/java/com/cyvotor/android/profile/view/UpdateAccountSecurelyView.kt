/*
 * Declares the screen for changing email, password and phone. Nullable getters return the typed
 * values and the IntlPhoneInput widget, and setters fill the current username, email and phone and
 * toggle the PIN entry, phone prompt and skip option.
 */
package com.cyvotor.android.profile.view

import com.cyvotor.android.base.view.BaseView

import net.rimoto.intlphoneinput.IntlPhoneInput

interface UpdateAccountSecurelyView : BaseView {
    fun getConfirmEmailText(): String?
    fun getNewEmailText(): String?
    fun getPasswordText(): String?
    fun getConfirmPasswordText(): String?
    fun getOldPasswordText(): String?
    fun getPhoneNumber(): IntlPhoneInput?
    fun getSMSPinEntry(): String?
    fun setShowPinLayout(show: Boolean)
    fun setShowVerifyPhonePrompt(show: Boolean)
    fun setUsernameText(text: String)
    fun setEmailText(text: String)
    fun setPhoneText(text: String)
    fun setShowSkip(show: Boolean)
    fun superOnBackPressed()
}
