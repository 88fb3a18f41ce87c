/*
 * Shows a list of comments in a RecyclerView, each row filled with the message, author name,
 * relative post time, avatar and a horizontal list of attachments. setData merges incoming
 * comments into the held list and clearComments empties it; both then rebind every row. Rows whose
 * comment is editable show an options icon. That icon opens a dialog whose choices go to the
 * presenter, either as an edit (commentToEdit, then postComment) or as deleteComment. Each
 * ViewHolder builds its own AttachmentsAdapter once, and binding reloads it for whichever comment
 * the recycled row now shows.
 */
package com.cyvotor.android.issue_tracking.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.comments.adapter.AttachmentsAdapter
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.issue_tracking.presenter.IssuesCommentsPresenter
import com.cyvotor.android.issue_tracking.view.IssuesCommentsView
import com.cyvotor.android.library.R
import com.squareup.otto.Bus

class IssueCommentsAdapter(private val activity: Activity, private val issueDetailsView: IssuesCommentsView, private val mCommentsPresenter: IssuesCommentsPresenter, var bundle: Bundle? = null) : RecyclerView.Adapter<IssueCommentsAdapter.ViewHolder>() {

    var TAG: String = "CommentsAdapter"
    /**
     * Never mutated in place: setData and clearComments each assign a new list, then call
     * notifyDataSetChanged.
     */
    var mContent: List<Comment> = ArrayList()
    val instance = Bus()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(activity)
                    .inflate(R.layout.issue_comment_item, parent, false)
            return ViewHolder(v, activity)
        }

        override fun getItemCount(): Int {
            return mContent.size
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indexes mContent directly, so position must stay below mContent.size, which is the count
        // reported by getItemCount.
        val comment: Comment = mContent[position]
        Logger.i(TAG, String.format("onBindViewHolder: position: %s", comment.message))

        holder.descriptionTextView.text = comment.message
        holder.nameTextView.text = comment.author?.username
        holder.timeTextView.text = DateHelper.getFormattedDifferenceInTime(DateHelper.convertUTCToDate(comment.postDate))
        // Only editable comments expose the menu. The listener is reattached on every bind, so a
        // recycled row acts on its current comment rather than an earlier one.
        holder.moreOptionsIcon.visibility = if (comment.isEditable) View.VISIBLE else View.GONE
        holder.moreOptionsIcon.setOnClickListener {
            onOptionsPressed(comment,holder)
        }

        FCApp.imageHelper.loadRedirectedImage(comment.author?.avatar, holder.profileImageView)

        // True only for a non-null, non-empty list. For example, null or an empty list hides the
        // nested RecyclerView and skips reloading its adapter.
        val showAttachments = comment.attachments != null && !comment.attachments?.isEmpty()!!
        holder.attachmentsListView.visibility = if (showAttachments) View.VISIBLE else View.GONE
        if (showAttachments) {
            // The holder's adapter is reused across binds, so it is cleared first to drop
            // attachments loaded for an earlier comment in this row.
            holder.attachmentsAdapter.clearData()
            holder.attachmentsAdapter.setData(comment.attachments!!)
            Logger.i(TAG, String.format("Comment:%s, attachments:%s", comment.message, comment.attachments?.size))
        }

    }

    /**
     * Opens a non-cancelable dialog with an EditText prefilled with the current message; Save
     * sends the edited text through the presenter.
     */
    fun onEditCommentPressed(comment: Comment, holder: ViewHolder) {
        KeyboardHelper.showKeyboard(activity, holder.nameTextView)
        val alertDialogBuilder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
        val editText = EditText(activity)
        val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        editText.layoutParams = layoutParams
        val resources = activity.resources
        editText.setText(comment.message)
        alertDialogBuilder.setView(editText)
                .setTitle(resources.getString(R.string.edit))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.save)) { di, _ ->
                    mCommentsPresenter.commentToEdit = comment
                    // postComment receives only the text, so commentToEdit is set just before it
                    // to give the presenter the comment being changed. The keyboard is hidden and
                    // the dialog dismissed in the onDone callback.
                    mCommentsPresenter.postComment(editText.text.toString(), object : IssuesCommentsPresenter.OnDonePostingListener {
                        override fun onDone() {
                            KeyboardHelper.hideSoftKeyboard(activity, editText)
                            di.dismiss()
                        }
                    })
                }
                .setNegativeButton(resources.getString(R.string.cancel)) { di, _ ->
                    di.dismiss()
                }
                .create()
                .show()
    }

    /**
     * Option indices follow the order of R.array.issueCommentOptions: 0 opens the edit dialog, 1
     * deletes, and any other index does nothing.
     */
    fun onOptionsPressed(comment: Comment, holder: ViewHolder) {
        val alertDialogBuilder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
        val resources = activity.resources
        alertDialogBuilder
                .setItems(activity.resources.getStringArray(R.array.issueCommentOptions)) { _, position ->
                    when (position) {
                        0 -> {
                            onEditCommentPressed(comment, holder)
                        }
                        1 -> {
                            // Only the id is passed; this list is not changed here, so a deleted
                            // comment stays shown until the data is replaced.
                            mCommentsPresenter.deleteComment(comment.id)
                        }
                    }
                }
                .setCancelable(false)
                .setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    /**
     * The merge keeps existing comments ahead of new ones. For example, held ids [1,2] plus
     * incoming [2,3] gives [1,2,3], with the held copy of 2 kept.
     */
    fun setData(comments: List<Comment>) {
        Logger.i(TAG, String.format("setAttachments: %s", comments.size))
        // Appends the new comments, keeping only the first comment for each id
        this.mContent = (this.mContent.plus(comments)).distinctBy { i -> i.id }
        notifyDataSetChanged()
    }

    fun clearComments() {
        // A fresh empty list means the next setData has nothing earlier to deduplicate against.
        mContent = ArrayList<Comment>()
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView) {


        val TAG = "CommentsAdapter ViewHolder"

        var view: View
        var attachmentsAdapter: AttachmentsAdapter
        var nameTextView: TextView
        var profileImageView: ImageView
        var replyTextView: TextView
        var mActivity: Activity
        var descriptionTextView: TextView
        var repliesTextView: TextView
        var timeTextView: TextView
        var moreOptionsIcon: ImageView
        var attachmentsListView: RecyclerView

        var position: Int? = null

        /**
         * Views are looked up once per inflated row; a missing id or a view of a different type
         * makes the cast throw here.
         */
        init {
            mActivity = activity
            view = itemView
            attachmentsAdapter = AttachmentsAdapter(activity)
            nameTextView = itemView.findViewById(R.id.nameTextView) as TextView
            profileImageView = itemView.findViewById(R.id.profileImageView) as ImageView
            replyTextView = itemView.findViewById(R.id.replyTextView) as TextView
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView) as TextView
            repliesTextView = itemView.findViewById(R.id.repliesTextView) as TextView
            timeTextView = itemView.findViewById(R.id.timeTextView) as TextView
            moreOptionsIcon = itemView.findViewById(R.id.options_icon) as ImageView
            attachmentsListView = itemView.findViewById(R.id.list) as RecyclerView
            // Attachments scroll horizontally inside the vertical comment list.
            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            attachmentsListView.layoutManager = layoutManager
            attachmentsListView.adapter = attachmentsAdapter
        }

    }

    /**
     * The id is the row position, not the comment id, so an id belongs to a slot rather than to a
     * particular comment.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
