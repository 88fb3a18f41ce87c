package com.cyvotor.android.login.view

import android.widget.EditText
import android.widget.ImageView

import com.cyvotor.android.base.view.BaseView

interface LoginView : BaseView {

    /**
     * These give the caller direct access to the input fields and icons, to read input and attach
     * listeners.
     */
    val loginEditText: EditText?
    val passwordText: EditText?
    val clearTextImage: ImageView?
    val passwordIcon: ImageView?

    fun setEnableButton(enabled: Boolean)

    /**
     * Sets the color for the UI elements
     */
    fun setUIColor(color: Int)

    /**
     * The whole-screen loader and the button's own loader are toggled separately.
     */
    fun setShowProgressBar(show: Boolean)
    fun setShowButtonLoading(show: Boolean)

    /**
     * Animates the password edit text field up.
     */
    fun animateLogin()

    /**
     * Shows if we need to display the register option in the bottom bar
     */
    fun setShowNotMember(show: Boolean)

    /**
     * Sets the hint password text depending if the user has selected external login or not
     * @param text the hint
     */
    fun setPasswordHintText(text: String)
}
