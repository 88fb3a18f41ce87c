/*
 * Exposes an attachment list and its hosting Activity to adapter-side code.
 */
package com.cyvotor.android.comments.view

import android.app.Activity

import com.cyvotor.android.api.model.Attachment

import java.util.ArrayList

interface AttachmentsAdapterView {

    // getter
    fun getContent(): ArrayList<Attachment>

    fun getActivity(): Activity
}
