/*
 * Declares what a screen hosting attachments must provide: adding or removing item views, toggling
 * the attachments area, handling refused camera or file permissions, and passing activity results
 * through.
 */
package com.cyvotor.android.attachments.view

import android.app.Activity
import android.content.Intent

import com.cyvotor.android.attachments.AttachmentsView

interface AttachmentView {
    fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView)
    fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView)
    fun setShowAttachmentsView(show: Boolean)
    fun onCameraPermissionRejected()
    fun onReadFilePermissionRejected()
    fun getActivity(): Activity?
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
