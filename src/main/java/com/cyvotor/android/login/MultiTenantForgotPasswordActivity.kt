/*
 * Keeps all of ForgotPasswordActivity's behaviour and changes only the layout returned from
 * getLayoutId.
 */
package com.cyvotor.android.login

import com.cyvotor.android.library.R

class MultiTenantForgotPasswordActivity : ForgotPasswordActivity() {

    override fun getLayoutId(): Int {
        return R.layout.container_app_forgot_password_activity
    }
}
