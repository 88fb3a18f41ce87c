/*
 * Builds one page of a gallery pager for the attachment at a given position, choosing from the
 * attachment type what the inflated gallery_item layout shows. Images load straight into the large
 * image view. Videos show a thumbnail plus a player, or a processing notice while the file is not
 * ready. Any other type shows a small thumbnail and a file row that open the file in a web view.
 * The view interface supplies the activity, the attachment list and a posting flag that pushes the
 * player up with a bottom margin.
 */
package com.cyvotor.android.gallery.presenter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.afollestad.easyvideoplayer.EasyVideoCallback
import com.afollestad.easyvideoplayer.EasyVideoPlayer
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.FileStatus
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.gallery.GalleryActivity
import com.cyvotor.android.gallery.view.GalleryAdapterView
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.VideoHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R

class GalleryAdapterPresenter(view: GalleryAdapterView) {
    var mView: GalleryAdapterView
    val TAG = "GalleryAdapterPresenter"

    init {
        mView = view
    }

    /**
     * Each call inflates a fresh layout without attaching it, then hides or unbinds the optional
     * parts before the type branch decides what to show. position must be a valid index into
     * content.
     */
    fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val attachment: Attachment = mView.content[position]

        val layoutInflater = LayoutInflater.from(mView.activity)
        val layout = layoutInflater.inflate(R.layout.gallery_item, collection, false) as ViewGroup

        val imageView = layout.findViewById(R.id.imageView) as ImageView
        val player = layout.findViewById(R.id.player) as EasyVideoPlayer
        val fileLayout = layout.findViewById(R.id.fileLayout) as LinearLayout
        val smallImageView = layout.findViewById(R.id.smallImageView) as ImageView
        val videoIcon = layout.findViewById(R.id.videoIcon) as ImageView

        // Clears the tap action so that only the video-processing branch below gives the large
        // image one.
        imageView.setOnClickListener(null)

        player.visibility = View.GONE
        videoIcon.visibility = View.GONE
        // The callback only logs pause and completion; every other player event is ignored.
        player.setCallback(object : EasyVideoCallback {
            override fun onStarted(player: EasyVideoPlayer?) {

            }

            override fun onPaused(player: EasyVideoPlayer?) {
                Logger.i(TAG, "video onPaused")
            }

            override fun onPreparing(player: EasyVideoPlayer?) {

            }

            override fun onPrepared(player: EasyVideoPlayer?) {

            }

            override fun onBuffering(percent: Int) {

            }

            override fun onError(player: EasyVideoPlayer?, e: Exception?) {

            }

            override fun onCompletion(player: EasyVideoPlayer?) {
                Logger.i(TAG, "video onCompletion")
            }

            override fun onSubmit(player: EasyVideoPlayer?, source: Uri?) {

            }

            override fun onRetry(player: EasyVideoPlayer?, source: Uri?) {

            }

            override fun onClickVideoFrame(player: EasyVideoPlayer?) {

            }
        })
        fileLayout.visibility = View.GONE

        if (attachment.type === FileType.IMAGE) {
            FCApp.imageHelper.loadRedirectedImage(attachment.fileUrl, imageView)
        } else {
            if (attachment.type === FileType.VIDEO) {
                FCApp.imageHelper.loadRedirectedImage(attachment.thumbnailUrl, imageView)

                val url = URLHelper.constructUrlFromBaseUrl(attachment.fileUrl)
                Logger.i(TAG, String.format("Video URL: %s", url))

                // A null status counts as playable. Only a known status other than COMPLETED
                // blocks the player. In that case a tap on the thumbnail shows the processing
                // message, but only when the activity is a GalleryActivity.
                if (attachment.fileStatus != FileStatus.COMPLETED && attachment.fileStatus != null) {
                    if (mView.activity is GalleryActivity) {
                        imageView.setOnClickListener({ v ->
                            (mView.activity as GalleryActivity).showAlertDialogWithDismiss("",
                                    mView.activity.getString(R.string.video_processing_message))
                        })
                    }
                } else {
                    // url is asserted non-null here, and this is the only branch that makes the
                    // player visible.
                    VideoHelper().loadRedirectVideoUrl(url!!, player)
                    player.visibility = View.VISIBLE
                }
            } else {
                fileLayout.visibility = View.VISIBLE
                FCApp.imageHelper.loadRedirectedImage(attachment.thumbnailUrl, smallImageView)

                // The same handler is set on both the thumbnail and the file row, and it resolves
                // the file URL against the base URL at tap time.
                val onClickListener = { v: View ->
                    val url = URLHelper.constructUrlFromBaseUrl(attachment.fileUrl)
                    WebViewHelper.showWebsite(mView.activity, url)
                }
                smallImageView.setOnClickListener(onClickListener)
                fileLayout.setOnClickListener(onClickListener)

                // A file whose resolved URL looks like a video gets the video icon overlaid, yet
                // still opens in the web view rather than the player.
                if (URLHelper.isVideoUrl(URLHelper.constructUrlFromBaseUrl(attachment.fileUrl))) {
                    videoIcon.visibility = View.VISIBLE
                }
            }
        }
        // For posted content the player's bottom margin becomes the moderator-message layout
        // height. This runs for every attachment type, even when the player stays hidden.
        if (mView.postingContent) {
            val height = mView.activity.resources.getDimension(R.dimen.moderator_message_layout_height).toInt()
            setVideoViewMargins(player, 0, height, 0, 0)
        }
        // The page is attached to the container, and the same layout is returned so a pager can
        // match its key to this view.
        collection.addView(layout)
        return layout
    }

    /**
     * Casts the player's layout params to RelativeLayout params, so the player must sit inside a
     * RelativeLayout. Arguments come as top, bottom, left, right.
     */
    fun setVideoViewMargins(videoView: EasyVideoPlayer, top: Int, bottom: Int, left: Int, right: Int) {
        val p = videoView.layoutParams as RelativeLayout.LayoutParams
        p.bottomMargin = bottom
        p.leftMargin = left
        p.rightMargin = right
        p.topMargin = top
        videoView.layoutParams = p
    }
}
