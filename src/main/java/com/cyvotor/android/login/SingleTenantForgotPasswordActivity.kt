/*
 * Reuses ForgotPasswordActivity's behavior, supplying only the layout id from getLayoutId.
 */
package com.cyvotor.android.login

import com.cyvotor.android.library.R

class SingleTenantForgotPasswordActivity : ForgotPasswordActivity() {
  override fun getLayoutId(): Int {
    return R.layout.forgot_password_activity
  }
}
