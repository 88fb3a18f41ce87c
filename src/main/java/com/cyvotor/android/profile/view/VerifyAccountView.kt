/*
 * Declares the account verification screen: it exposes the code field, its text and the resend
 * button, and toggles the verification buttons, code entry and progress, with labels for the email
 * and phone buttons.
 */
package com.cyvotor.android.profile.view

import android.widget.Button
import android.widget.EditText

import com.cyvotor.android.base.view.BaseView

interface VerifyAccountView : BaseView {
    val codeEditText : EditText
    val code : String
    fun setShowButtonsLayout(show: Boolean)
    fun setShowSMSButton(show: Boolean)
    fun setShowPhoneButton(show: Boolean)
    fun setShowProgress(show: Boolean)
    val resendBtn : Button
    fun setShowVerifyCode(show: Boolean)
    fun setUIThemeColor()
    fun setEmailButtonText(text: String)
    fun setPhoneButtonText(text: String)
}
