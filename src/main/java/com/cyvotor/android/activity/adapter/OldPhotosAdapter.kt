/*
 * Feeds a GridView of attachments. Cell views come from OldPhotosAdapterPresenter, while
 * attachment picking, permission callbacks and activity results go through AttachmentsPresenter.
 * Both presenters read the list, the Activity and the mod-content flag back through this adapter's
 * view interfaces. setAttachments fills the list and, when attaching is enabled, appends a dummy
 * attachment as the last item.
 */
package com.cyvotor.android.activity.adapter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.cyvotor.android.activity.presenter.OldPhotosAdapterPresenter
import com.cyvotor.android.activity.view.OldPhotosAdapterView
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.library.R
import com.cyvotor.android.view.GridViewItem

class OldPhotosAdapter(activity: Activity, isModContent: Boolean?): BaseAdapter(), OldPhotosAdapterView, AttachmentView {
    override val activityId: String get() {
        // The !! throws NullPointerException when the launching intent carries no "contentId"
        // extra.
        return mActivity.intent.getStringExtra("contentId")!!;
    }

    override fun getAttachmentPresenter(): AttachmentsPresenter {
        return mAttachmentsPresenter;
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reported by getIsModContent. It starts false and changes only in setAttachments, independent
     * of the constructor argument.
     */
    var isModContent = false;
    override fun getIsModContent(): Boolean {
        return isModContent;
    }

    /**
     * In a property initializer, isModContent resolves to the constructor parameter, which shadows
     * the property, so the presenter gets the nullable value passed in.
     */
    var mPresenter : OldPhotosAdapterPresenter = OldPhotosAdapterPresenter(this, isModContent)
    var mContent: ArrayList<Attachment> = arrayListOf();
    var mActivity : Activity = activity;
    var mGridView: GridView? = null;
    /**
     * Receives this adapter as its AttachmentView, so permission and add/remove callbacks come
     * back to the overrides below.
     */
    var mAttachmentsPresenter: AttachmentsPresenter = AttachmentsPresenter(this);

    class ViewHolder(itemView: View) {
        var imageView : GridViewItem = itemView.findViewById<GridViewItem>(R.id.imageView);
        var addMediaText : TextView = itemView.findViewById(R.id.addMediaText);
        var addMediaIcon : ImageView = itemView.findViewById(R.id.addMediaIcon);
    }

    /**
     * The dummy item counts too, so with attaching enabled the grid is never empty after
     * setAttachments.
     */
    override fun isEmpty(): Boolean {
        return mContent.isEmpty();
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return mPresenter.getView(position, convertView, parent);
    }

    override fun getActivity(): Activity {
        return mActivity;
    }

    override val content: ArrayList<Attachment> get() {
        return mContent;
    }

    /**
     * Appends to the current list. With attaching enabled the dummy goes last, so 3 attachments
     * give a count of 4, with the dummy at position 3. Calling it twice keeps the old items and
     * adds a second dummy.
     */
    fun setAttachments(isAttachingEnabled: Boolean, isModContent: Boolean,  attachments: ArrayList<Attachment>) {
        this.isModContent = isModContent;
        mContent.addAll(attachments);
        if (isAttachingEnabled) {
            mContent.add(Attachment().asDummyAttachment());
        }
        notifyDataSetChanged();
    }

    override fun getCount(): Int {
        return mContent.size;
    }

    /**
     * Returns the position itself, not the Attachment; callers that need the item read content.
     */
    override fun getItem(position: Int): Any {
        return position;
    }

    override fun getItemId(position: Int): Long {
        return position.toLong();
    }

    /**
     * New attachment views go to the grid presenter, while the removal callback below does
     * nothing.
     */
    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        mPresenter.onAddAttachmentView(attachmentView);
    }

    override val adapter: BaseAdapter get() {
        return this;
    }

    override val gridView: GridView? get() {
        return mGridView;
    }

    override fun setShowAttachmentsView(show: Boolean) {
    }

    override fun onCameraPermissionRejected() {
    }

    override fun onReadFilePermissionRejected() {
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
    }
}
