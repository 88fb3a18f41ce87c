/*
 * Shows a list of attachment thumbnails in a RecyclerView and hands view creation and binding to
 * an AttachmentsAdapterPresenter. The presenter reads the activity and the item list back through
 * the AttachmentsAdapterView methods this class implements. Items only ever grow through setData
 * and shrink through clearData, so replacing the list takes clearData followed by setData.
 */
package com.cyvotor.android.comments.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.comments.presenter.AttachmentsAdapterPresenter
import com.cyvotor.android.comments.view.AttachmentsAdapterView

class AttachmentsAdapter(activity: Activity) :
        RecyclerView.Adapter<AttachmentsAdapter.ViewHolder>(), AttachmentsAdapterView {

    var mContent: ArrayList<Attachment> = ArrayList()
    var mActivity: Activity = activity
    /**
     * Built during field initialisation with this adapter as its view, so it can call getActivity
     * and getContent on it from then on.
     */
    var mPresenter: AttachmentsAdapterPresenter = AttachmentsAdapterPresenter(this)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentsAdapter.ViewHolder {
        return mPresenter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: AttachmentsAdapter.ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    /*
    * Stored dependencies and variables
    */
    var activityId: String? = null

    override fun getActivity(): Activity {
        return mActivity
    }

    /**
     * Positions the presenter indexes with come from this count, so they always fall inside
     * mContent.
     */
    override fun getItemCount(): Int {
        return mContent.size
    }

    /**
     * Hands out the live list the adapter displays, which the presenter indexes and serialises.
     */
    override fun getContent(): ArrayList<Attachment> {
        return this.mContent
    }

    private fun getListOfImages(attachments: ArrayList<Attachment>): ArrayList<String> {
        val listOfImages = ArrayList<String>()
        for (attachment in attachments) {
            listOfImages.add(attachment.fileUrl!!)
        }
        return listOfImages
    }

    /*
    * Set data
    */
    fun setData(content: ArrayList<Attachment>, activityId: String? = null) {
        this.activityId = activityId
        // Appends rather than replaces: calling setData with 3 items and then with 2 leaves 5
        // items shown.
        mContent.addAll(content)
        notifyDataSetChanged()
    }

    fun clearData() {
        // Notifies the RecyclerView so the list is empty until the next setData().
        mContent.clear()
        notifyDataSetChanged()
    }

    /*
    * AttachmentsAdapter.ViewHolder
    */
    class ViewHolder(itemView: ImageView?) :
            RecyclerView.ViewHolder(itemView!!) {
        /**
         * Holds the same ImageView given to the base holder, so the presenter can load and click
         * the item's root view.
         */
        var imageView: ImageView? = itemView
    }
}
