package com.cyvotor.android.login.view

import com.cyvotor.android.base.view.BaseView

/**
 * The check-email screen needs nothing beyond BaseView.
 */
interface MultiTenantAppCheckEmailView : BaseView
