/*
 * Contract the announcements presenter drives: it receives announcement contents and toggles the
 * progress and empty-state indicators.
 */
package com.cyvotor.android.announcements.view

import com.cyvotor.android.api.model.Content
import com.cyvotor.android.base.view.BaseView

import java.util.ArrayList

interface AnnouncementsView : BaseView {

    fun setContents(contents: ArrayList<Content>)
    fun setShowProgress(doShow: Boolean)
    fun setShowNoAnnouncementsView(doShow: Boolean)
}
