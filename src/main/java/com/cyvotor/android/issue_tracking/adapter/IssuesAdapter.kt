/*
 * Shows a list of IssueItem rows in a RecyclerView, while IssuesAdapterPresenter does the work of
 * creating and binding each row. The adapter owns the data in mContent and passes itself to the
 * presenter as an IssuesAdapterView, so the presenter reads the rows, the activity and the adapter
 * back through content, activity and getAdapter. setData merges new items into the list on the
 * main thread and drops duplicate issue ids. clearContent empties the list.
 */
package com.cyvotor.android.issue_tracking.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.helper.MainLooper
import com.cyvotor.android.issue_tracking.presenter.IssuesAdapterPresenter
import com.cyvotor.android.issue_tracking.view.IssuesAdapterView
import com.cyvotor.android.library.R

class IssuesAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), IssuesAdapterView {

    var TAG = "ProjectsAdapter"
    /**
     * The presenter gets this adapter as its view. It calls back into it for the activity, the
     * content and the adapter.
     */
    private val mPresenter = IssuesAdapterPresenter(this)
    private val mActivity = activity
    /**
     * setData and clearContent replace this list with a new one rather than changing it in place.
     */
    var mContent: List<IssueItem> = ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is not passed on, so every row is built by the same presenter path.
        return mPresenter.onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        // The count follows mContent, so nothing is shown until setData has run.
        return mContent.size
    }

    override val activity: Activity get() {
        return mActivity
    }

    /**
     * Looks up each row widget by id once per holder, so binding does not search the view tree
     * again.
     */
    class ViewHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView) {
        var dateTextView: TextView
        var titleTextView: TextView
        var upVotes: TextView
        var downVotes: TextView
        var issueTypeLayout: RelativeLayout
        var issueTypeText: TextView
        var statusText: TextView
        var authorText: TextView
        var aliasText: TextView
        var commentsTextView: TextView
        var statusDot: ImageView
        var view: View
        val TAG = "UserActivityViewHolder"
        var mActivity: Activity

        init {
            mActivity = activity
            dateTextView = itemView.findViewById(R.id.date_text)
            titleTextView = itemView.findViewById(R.id.title_text)
            upVotes = itemView.findViewById(R.id.up_votes_text)
            downVotes = itemView.findViewById(R.id.down_votes_text)
            issueTypeLayout = itemView.findViewById(R.id.status_type_layout)
            issueTypeText = itemView.findViewById(R.id.issue_type_text)
            statusText = itemView.findViewById(R.id.status_text)
            authorText = itemView.findViewById(R.id.author_text)
            aliasText = itemView.findViewById(R.id.aliasTextView)
            commentsTextView = itemView.findViewById(R.id.commentsTextView)
            statusDot = itemView.findViewById(R.id.status_dot)
            view = itemView
        }
    }

    fun setData(contents: List<IssueItem>) {
        // The change and its notice go through MainLooper, so setData may be called off the main
        // thread.
        MainLooper.runOnMainThread {
            // The merge keeps the order and keeps the first item for each issueId. With existing
            // ids [1, 2] and incoming [2, 3], the result is [1, 2, 3], and the item already held
            // for id 2 stays in place of the newer copy.
            mContent = (mContent + contents).distinctBy { it.issueId }
            notifyDataSetChanged()
        }
    }

    override val content: List<IssueItem> get() {
        return mContent
    }

    /**
     * Unlike setData, this runs on the calling thread.
     */
    fun clearContent() {
        mContent = ArrayList()
        notifyDataSetChanged()
    }

    override fun getAdapter(): IssuesAdapter {
        return this@IssuesAdapter
    }
}
