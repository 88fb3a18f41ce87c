/*
 * Gives a photo grid adapter its host Activity, a nullable grid view, a backing adapter, the
 * attachment list, an attachments presenter, an activity id and a non-null getIsModContent flag.
 */
package com.cyvotor.android.activity.view

import android.app.Activity
import android.widget.BaseAdapter
import android.widget.GridView

import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter

import java.util.ArrayList

interface OldPhotosAdapterView {
    fun getActivity(): Activity
    val gridView: GridView?
    val adapter: BaseAdapter
    val content: ArrayList<Attachment>
    fun getAttachmentPresenter(): AttachmentsPresenter
    val activityId: String
    fun getIsModContent(): Boolean
}
