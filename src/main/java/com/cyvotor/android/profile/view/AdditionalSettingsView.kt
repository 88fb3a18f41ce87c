/*
 * Declares the one callback through which a screen receives a list of FooterPageBean items to
 * display.
 */
package com.cyvotor.android.profile.view

import com.cyvotor.android.api.model.FooterPageBean
import com.cyvotor.android.base.view.BaseView

import java.util.ArrayList

interface AdditionalSettingsView : BaseView {
    fun setContent(content: ArrayList<FooterPageBean>)
}
