/*
 * A base view that also exposes an optional icon image view.
 */
package com.cyvotor.android.login.view

import android.widget.ImageView

import com.cyvotor.android.base.view.BaseView

interface MultiTenantAppIntroView : BaseView {
    fun getMagicHatIcon(): ImageView?
}
