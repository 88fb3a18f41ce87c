/*
 * Feeds a GridView with attachment thumbnails and hands the drawing of each cell to
 * PhotosAdapterPresenter. setAttachments rebuilds that presenter and the backing list, can put a
 * dummy add tile first, and then refreshes the grid. getView and onAddAttachmentView pass through
 * to the presenter, which reaches back through the view properties for the activity, the list, the
 * grid and the adapter. Activity results go to the separate AttachmentsPresenter, and
 * setAttachments must run before the grid asks for any view.
 */
package com.cyvotor.android.activity.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.cyvotor.android.activity.presenter.PhotosAdapterPresenter
import com.cyvotor.android.activity.view.PhotosAdapterView
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.library.R
import com.cyvotor.android.view.GridViewItem

class PhotosAdapter(
    val mActivity: Activity,
    val isModContent: Boolean?,
    val isShowingAllFiles: Boolean,
    attachmentsPresenter: AttachmentsPresenter? = null
) : BaseAdapter(), PhotosAdapterView, AttachmentView {
    /**
     * Assigned only in setAttachments, so calling getView or onAddAttachmentView before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mPresenter: PhotosAdapterPresenter
    var mContent = arrayListOf<Attachment>()
    var mGridView: GridView? = null
    /**
     * Built with this adapter as its AttachmentView, and onActivityResult forwards results to it.
     */
    var mAttachmentsPresenter = AttachmentsPresenter(this)

    fun setAttachments(
        attachments: List<Attachment>,
        isPostingAttachmentEnabled: Boolean,
        isCommentingEnabled: Boolean
    ) {
        // Each call makes a new presenter, so the flags from the most recent call replace earlier
        // ones.
        mPresenter = PhotosAdapterPresenter(this, isModContent, isShowingAllFiles, isPostingAttachmentEnabled, isCommentingEnabled)
        mContent.clear()
        if (isPostingAttachmentEnabled) {
            // Placeholder item that acts as the "add attachment" tile
            mContent.add(Attachment().asDummyAttachment())
        }
        // Real attachments go in after the dummy, so when posting is enabled they start at
        // position 1.
        mContent.addAll(attachments)
        notifyDataSetChanged()
    }

    override val activityId: String get() {
        // The hosting activity's intent must carry a contentId string extra, or the !! throws
        // NullPointerException.
        return mActivity.intent.getStringExtra("contentId")!!
    }

    override val attachmentPresenter: AttachmentsPresenter get() {
        return mAttachmentsPresenter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun isEmpty(): Boolean {
        // Checks the full list rather than getCount, so the dummy tile alone makes the adapter
        // non-empty.
        return mContent.isEmpty()
    }

    override fun setShowAttachmentsView(show: Boolean) {
    }

    /**
     * Holds a cell's GridViewItem plus two overlays, a play icon and an add icon, stacked over it
     * inside the cell's RelativeLayout.
     */
    class ViewHolder(itemView: RelativeLayout, context: Context) {
        var imageView: GridViewItem = GridViewItem(context)
        var playVideoLayout: View? = null
        var addLayout: View? = null

        init {
            imageView = itemView.findViewById(R.id.imageView) as GridViewItem
            imageView.colorFilter = null
            val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, so match-parent, centred layout params are set by hand
            // before it is added.
            playVideoLayout = inflater.inflate(R.layout.item_play_media, null)
            var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            playVideoLayout?.layoutParams = params
            // SRC_IN recolours the play icon's opaque pixels with white_60 and keeps the icon's
            // shape.
            playVideoLayout?.findViewById<ImageView>(R.id.playMediaIcon)?.setColorFilter(ContextCompat.getColor(context, R.color.white_60), PorterDuff.Mode.SRC_IN)
            addLayout = inflater.inflate(R.layout.item_add_media, null)
            params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            addLayout?.layoutParams = params
            // Added after the image is already in the layout, so both overlays draw above it.
            itemView.addView(playVideoLayout)
            itemView.addView(addLayout)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return mPresenter.getView(position, convertView, parent)
    }

    override fun getActivity(): Activity {
        return mActivity
    }

    override val content: ArrayList<Attachment> get() {
        return mContent
    }

    // At most six items are shown unless all files are requested
    override fun getCount(): Int {
        // For example, 9 items give 6 when isShowingAllFiles is false and 9 when it is true, while
        // 4 items give 4 either way.
        return if (!isShowingAllFiles && mContent.size >= 6) 6 else mContent.size
    }

    override val adapter: BaseAdapter get() {
        return this
    }

    override fun getItem(position: Int): Any {
        // Returns the position itself rather than an Attachment, so the item for a position is
        // content[position].
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override val gridView: GridView? get() {
        return mGridView
    }

    override fun getIsModContent(): Boolean? {
        return isModContent
    }

    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        mPresenter.onAddAttachmentView(attachmentView)
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {

    }

    override fun onCameraPermissionRejected() {
        // Uses the hosting activity as the toast's context.
        Toast.makeText(
            getActivity(),
            "Permission denied. Please allow permission in your settings",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onReadFilePermissionRejected() {
    }
}
