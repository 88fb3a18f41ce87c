/*
 * Shows ProjectModel rows in a RecyclerView and leaves view-type choice, holder creation and
 * binding to ProjectsAdapterPresenter. The adapter passes itself to the presenter as a
 * ProjectsAdapterView. content returns the same mutable mContent list the adapter counts from, so
 * the presenter and the adapter see one list. setData appends rows and can hold back the change
 * notice so the caller can send it later.
 */
package com.cyvotor.android.issue_tracking.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ProjectModel
import com.cyvotor.android.issue_tracking.presenter.ProjectsAdapterPresenter
import com.cyvotor.android.issue_tracking.view.ProjectsAdapterView
import com.cyvotor.android.library.R

class ProjectsAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ProjectsAdapterView {

    var TAG = "ProjectsAdapter"
    private val mPresenter = ProjectsAdapterPresenter(this)
    private val mActivity = activity
    /**
     * This exact list is returned by content, so a change made through content also changes
     * getItemCount.
     */
    var mContent = ArrayList<ProjectModel>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the value the presenter returned from getItemViewType for this position, so
        // it can choose a layout.
        return mPresenter.onCreateViewHolder(parent, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return mPresenter.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    override val activity: Activity get() {
        return mActivity
    }

    /**
     * Holds the widgets for one project row. Any row widget can be read again without a lookup.
     */
    class ViewHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView) {
        var subTitleTextView: TextView
        /**
         * This field is nullable because findViewById returns null when the inflated layout has no
         * view with that id.
         */
        var coverImageView: ImageView?
        var contentLayout: LinearLayout
        var titleTextView: TextView
        var commentsTextView: TextView
        var pointsTextView: TextView
        var likesTextView: TextView
        /**
         * Nullable for the same reason as coverImageView.
         */
        var horizontalLine: View?
        var view: View
        val TAG = "UserActivityViewHolder"
        var mActivity: Activity

        init {
            mActivity = activity
            coverImageView = itemView.findViewById(R.id.coverImageView)
            contentLayout = itemView.findViewById(R.id.content_layout)
            titleTextView = itemView.findViewById(R.id.titleTextView)
            commentsTextView = itemView.findViewById(R.id.commentsTextView)
            pointsTextView = itemView.findViewById(R.id.pointsTextView)
            likesTextView = itemView.findViewById(R.id.likesTextView)
            horizontalLine = itemView.findViewById(R.id.horizontalLine)
            subTitleTextView = itemView.findViewById(R.id.subTitleTextView)
            view = itemView
        }
    }

    fun setData(contents: List<ProjectModel>, notifyDataSetChanged:Boolean) {
        // Appends without removing duplicates. When notifyDataSetChanged is false, getItemCount
        // already reports the larger size but RecyclerView is not told, so the caller has to send
        // the notice itself.
        this.mContent.addAll(contents)
        if(notifyDataSetChanged)
            notifyDataSetChanged()
    }

    override val content: ArrayList<ProjectModel> get() {
        return mContent
    }

    /**
     * Returns this adapter as a plain RecyclerView adapter, for the presenter to use.
     */
    override fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        return this@ProjectsAdapter
    }
}
