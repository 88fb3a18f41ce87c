/*
 * Lets email entry code read the email field and toggle a progress layout.
 */
package com.cyvotor.android.login.view

import android.widget.EditText

import com.cyvotor.android.base.view.BaseView

interface MultiTenantAppEmailView : BaseView {
    fun getEmailEditTxt(): EditText

    fun setShowProgressLayout(show: Boolean)
}
