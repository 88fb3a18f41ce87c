/*
 * Contract for the attachment grid screen. It exposes its attachments and receives each loaded
 * list together with the attaching and moderation flags.
 */
package com.cyvotor.android.gallery.view

import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.base.view.BaseView
import java.util.ArrayList

interface GridView : BaseView {
    val attachments: ArrayList<Attachment>

    fun onAttachmentsLoaded(isAttachingContentEnabled: Boolean, isModContent: Boolean, attachments: ArrayList<Attachment>)
}
