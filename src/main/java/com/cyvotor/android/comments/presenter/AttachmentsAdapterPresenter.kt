/*
 * Builds and binds the thumbnail rows for the attachments adapter and reacts when a thumbnail is
 * tapped. Each row is a single inflated ImageView that gets its thumbnail loaded and a click
 * listener. The listener keeps that row's attachment and position. A tap on an image or video
 * opens the in-app gallery with the whole list, and any other type opens the attachment's URL
 * through the web view helper. All activity and list access goes through the
 * AttachmentsAdapterView it was built with.
 */
package com.cyvotor.android.comments.presenter

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.comments.adapter.AttachmentsAdapter
import com.cyvotor.android.comments.view.AttachmentsAdapterView
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.helper.GalleryType
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import com.google.gson.GsonBuilder

class AttachmentsAdapterPresenter(view: AttachmentsAdapterView) {

    /*
    * Stored dependencies and variables
    */
    var mView: AttachmentsAdapterView = view

    /*
    * Handle the resource clicked by the user
    */
    private fun handleAttachmentClick(attachment: Attachment, position: Int) {
        when (attachment.type) {
            FileType.IMAGE, FileType.VIDEO -> {
                // Images or videos are shown on the in app gallery
                val intent = Intent(mView.getActivity(), GalleryActivity::class.java)
                // Sends the whole list as JSON rather than just the tapped item, so the gallery
                // has every attachment and can start at the given position.
                intent.putExtra(
                    "attachments",
                    GsonBuilder().create().toJson(mView.getContent())
                )
                intent.putExtra("position", position)
                intent.putExtra("galleryType", GalleryType.Comments.toString())
                intent.putExtra("isCommentingEnabled", false)
                mView.getActivity().startActivity(intent)
            }
            // The embed branch and the fallback both end up building the URL from fileUrl and
            // showing it as a website.
            FileType.EMBED -> {
                val url = attachment.fileUrl
                WebViewHelper.showWebsite(mView.getActivity(), URLHelper.constructUrlFromBaseUrl(url))
            }
            else -> {
                // Other kinds of resources are opened as a website
                WebViewHelper.showWebsite(mView.getActivity(), URLHelper.constructUrlFromBaseUrl(attachment.fileUrl))
            }
        }
    }

    /**
     * The layout root is cast to ImageView, so the layout has to have an ImageView at its root.
     * Passing parent with attachToRoot false lets the parent supply layout params without adding
     * the view to it yet.
     */
    fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): AttachmentsAdapter.ViewHolder {
        return AttachmentsAdapter.ViewHolder(
            LayoutInflater.from(mView.getActivity())
                .inflate(R.layout.comment_list_item_image_attachment, parent, false) as ImageView
        )
    }

    fun onBindViewHolder(holder: AttachmentsAdapter.ViewHolder?, position: Int) {
        // Reads the item fresh on each bind, so rows show whatever the adapter's list holds at
        // bind time.
        val attachment = mView.getContent()[position]
        FCApp.getImageHelper().loadThumbNailImage(attachment.thumbnailUrl, holder?.imageView!!, true)

        // setOnClickListener replaces any earlier listener, so a recycled row only reacts for the
        // attachment it was last bound to.
        holder!!.imageView!!.setOnClickListener {
            handleAttachmentClick(attachment, position)
        }
    }
}
