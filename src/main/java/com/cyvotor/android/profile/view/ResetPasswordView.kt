/*
 * Supplies the three password fields as strings and takes callbacks for a new/confirm mismatch, a
 * completed reset and loading.
 */
package com.cyvotor.android.profile.view

import com.cyvotor.android.base.view.BaseView

interface ResetPasswordView : BaseView {
    val oldPassword: String
    val newPassword: String
    val confirmPassword: String
    fun onConfirmPasswordAndNewPasswordDoNotMatch()
    fun onPasswordReset()
    fun setShowLoading(show: Boolean)
}
