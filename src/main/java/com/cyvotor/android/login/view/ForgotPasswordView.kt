package com.cyvotor.android.login.view

import com.cyvotor.android.base.view.BaseView

interface ForgotPasswordView : BaseView {

    /**
     * Animate the user icon to follow position, and the background color
     */
    fun animateBackground()

    /**
     * Set loading view
     */
    fun setShowProgressBar(show: Boolean)

    /**
     * Toggle between reset password fields or already requested view
     */
    fun setShowResetLayout(show: Boolean)

    /**
     * Shown or hidden independently of the reset layout.
     */
    fun setShowInstructionsLayout(show: Boolean)

    /**
     * Callback for password request errors
     * @param error message from the api
     */
    fun onResetPasswordError(error: String)
}
