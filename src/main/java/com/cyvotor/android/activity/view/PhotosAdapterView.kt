/*
 * Has the same members as OldPhotosAdapterView, except that the attachments presenter is a
 * property and getIsModContent may return null, so callers must pick a default.
 */
package com.cyvotor.android.activity.view

import android.app.Activity
import android.widget.BaseAdapter
import android.widget.GridView

import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter

import java.util.ArrayList

interface PhotosAdapterView {
    fun getActivity(): Activity
    val gridView: GridView?
    val adapter: BaseAdapter
    val content: ArrayList<Attachment>
    val attachmentPresenter: AttachmentsPresenter
    val activityId: String
    fun getIsModContent(): Boolean?
}
