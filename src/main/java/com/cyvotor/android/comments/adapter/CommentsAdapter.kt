/*
 * Shows a list of comments in a RecyclerView and hands row binding and data loading to a
 * CommentsAdapterPresenter, which reaches back through the CommentsAdapterView members (activity,
 * content, adapter, scrollToPosition, onLoadedComments). Each row's ViewHolder builds its own
 * nested CommentsAdapter for sub comments plus a horizontal AttachmentsAdapter, so replies use the
 * same row layout one level down. Holders register on the Otto bus when attached and react to
 * reply start and finish events by outlining the comment being replied to. The public setData,
 * addComment and updateComment calls change mContent and then notify the RecyclerView.
 */
package com.cyvotor.android.comments.adapter

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.comments.CommentsHelper
import com.cyvotor.android.comments.presenter.CommentsAdapterPresenter
import com.cyvotor.android.comments.view.CommentsAdapterView
import com.cyvotor.android.events.DialogItemClickedEvent
import com.cyvotor.android.events.ReplyToUserCommentFinishedEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe

class CommentsAdapter(
    val mActivity: Activity,
    var bundle: Bundle?,
    var isReplyingEnabled: Boolean,
    val recyclerView: RecyclerView,
    val nestedScrollView: NestedScrollView? = null
) :
    RecyclerView.Adapter<CommentsAdapter.ViewHolder>(), CommentsAdapterView {

    /**
     * Assigned only in onCreateViewHolder, so calling scrollToPosition before any row has been
     * created throws UninitializedPropertyAccessException.
     */
    lateinit var mRecyclerView: RecyclerView
    var TAG = "CommentsAdapter"
    /**
     * Several methods replace this list with the one a CommentsHelper call returns, so a reference
     * taken earlier through content may no longer be the list on screen.
     */
    var mContent = arrayListOf<Comment>()
    var mPresenter: CommentsAdapterPresenter

    val instance = Bus()
    /**
     * The same list object is passed to every ViewHolder this adapter creates, and each holder
     * appends to it in onAttached.
     */
    var registeredBusObjects: ArrayList<Any> = arrayListOf()

    init {
        // The presenter receives the replying flag and bundle as they are at construction;
        // onBindViewHolder passes the current isReplyingEnabled on each bind.
        mPresenter = CommentsAdapterPresenter(this, this.isReplyingEnabled, bundle)
    }

    /**
     *  RecyclerView.Adapter
     */
    override fun getItemViewType(position: Int): Int = 0

    /**
     * The id is just the position, so inserting a comment at index 0 shifts the id of every later
     * row.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = mContent.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CommentsAdapter.ViewHolder {
        val view =
            LayoutInflater.from(mActivity).inflate(R.layout.comment_item, parent, false)
        // Keeps the RecyclerView that hosts these rows for scrollToPosition; holders are given the
        // constructor's recyclerView instead.
        mRecyclerView = parent as RecyclerView
        return ViewHolder(
            view,
            mActivity,
            this.bundle,
            isReplyingEnabled,
            registeredBusObjects,
            this.recyclerView,
            nestedScrollView
        )
    }

    /**
     *  RecyclerView.Adapter
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indexes mContent directly, so a position beyond the list throws before the presenter
        // runs.
        Logger.i(TAG, String.format("onBindViewHolder: position: %s %s", position, mContent[position].message))
        mPresenter.onBindViewHolder(holder, this.isReplyingEnabled, position)
    }

    /**
     *  CommentsAdapterView
     */
    override val activity: Activity get() = mActivity

    /**
     *  CommentsAdapterView
     */
    override fun onLoadedComments(comments: ArrayList<Comment>, clearComments: Boolean) {
        // The clear runs before the merge, so a call with clearComments true leaves only the
        // comments passed in this call.
        if (clearComments) {
            // Drop every loaded comment when asked to clear
            mContent.clear()
        }
        // previousContent is the same list object as mContent, so addAll below also changes
        // mContent. Example: loaded [a, b] plus incoming [b, c] with clearComments false gives [a,
        // b, b, c] before duplicates are removed.
        val previousContent = mContent
        previousContent.addAll(comments)
        mContent = CommentsHelper.removeDuplicateComments(previousContent)
        // Logs the merged size before duplicate removal, 4 in the example above.
        Logger.i(TAG, String.format("onLoadedComments: %s", previousContent.size))
    }

    override val content: ArrayList<Comment> get() = mContent

    override val adapter: CommentsAdapter
        get() = this

    override fun scrollToPosition(position: Int) {
        mRecyclerView.scrollToPosition(position)
    }

    /**
     *  RecyclerView
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Registration on the bus happens on each attach, not once at creation, so a recycled
        // holder registers again when it reappears.
        holder.onAttached()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onDetached()
    }

    /** * ### Public Functions */
    fun setData(
        attachmentId: String?,
        comments: ArrayList<Comment>,
        notifyDataSetChanged: Boolean
    ) {
        Logger.i(TAG, String.format("setAttachments: %s", comments.size))
        // attachmentId may be null, which is what the two-argument overload passes.
        mPresenter.onLoadData(attachmentId, comments)

        // Only the notify calls depend on the flag; the presenter gets the comments either way.
        if (notifyDataSetChanged) {
            notifyDataSetChanged()

            // Iterates content, meaning the list as it stands after onLoadData, and marks each
            // index changed after the full refresh.
            for ((index, comment) in content.withIndex()) {
                notifyItemChanged(index)
            }
        }
    }

    fun setData(comments: ArrayList<Comment>, notifyDataSetChanged: Boolean) {
        setData(null, comments, notifyDataSetChanged)
    }

    fun updateComment(updatedComment: Comment) {
        mContent = CommentsHelper.replaceComment(updatedComment, mContent)
        notifyDataSetChanged()
    }

    fun addComment(comment: Comment) {
        // A parentId of null or 0 both mean a top-level comment. Example: parentId 7 goes into the
        // sub comments via the helper, while parentId 0 is inserted at index 0, putting it first.
        if (comment.parentId != null && comment.parentId != 0) {
            CommentsHelper.addSubCommentToComments(comment, mContent)
        } else {
            mContent.add(0, comment)
        }
        // Regroups sub comments under their parents after either branch, and the result replaces
        // mContent.
        mContent = CommentsHelper.assignSubCommentsToParentComments(mContent)
        notifyDataSetChanged()
    }

    fun setEnableDarkTheme(enable: Boolean) {
        // The dark theme flag is forwarded to the presenter as its gallery-mode setting.
        mPresenter.setIsGalleryMode(enable)
    }

    /**
     * Explicity clear this adapter's comments
     */
    fun clearComments() {
        // No notify call happens here, so rows already on screen stay until the next notify.
        mContent.clear()
    }

    fun getPresenter(): CommentsAdapterPresenter {
        return mPresenter
    }

    fun onDialogItemClickedEvent(event: DialogItemClickedEvent) {
        // Has no @Subscribe annotation, so it runs only when called directly and then defers
        // entirely to the presenter.
        mPresenter.onDialogItemClickedEvent(event)
    }

    /**
     *  ViewHolder Class
     */
    class ViewHolder(
        itemView: View,
        activity: Activity,
        bundle: Bundle?,
        replyEnabled: Boolean,
        registeredBusObjects: ArrayList<Any>,
        recyclerView: RecyclerView,
        val nestedScrollView: NestedScrollView? = null
    ) : RecyclerView.ViewHolder(itemView) {

        val TAG = "CommentsAdapter ViewHolder"

        var comment: Comment? = null
        var commentReplyingTo: Comment? = null
        var isDarkThemeEnabled = false

        // Activity and Otto state handling
        var mActivity: Activity = activity
        /**
         * The same list as the owning adapter's registeredBusObjects, not a copy.
         */
        var registeredBusObjects: ArrayList<Any> = registeredBusObjects

        var recyclerView = recyclerView
        var attachmentsAdapter = AttachmentsAdapter(activity)
        /**
         * Each holder builds a nested adapter with the same activity, bundle, reply flag and outer
         * recyclerView, and that adapter's holders build their own in turn when they are created.
         */
        var subCommentsAdapter =
            CommentsAdapter(
                activity,
                bundle,
                replyEnabled,
                recyclerView,
                nestedScrollView
            )

        // recycler view position
        var position: Int? = null

        // view Elements
        var view: View = itemView
        var nameTextView: TextView
        var profileImageView: ImageView
        var replyTextView: TextView
        var descriptionTextView: TextView
        var repliesTextView: TextView
        var timeTextView: TextView
        var attachmentsListView: RecyclerView
        var subCommentsList: RecyclerView // for sub comments
        var loveTextView: TextView
        var replyLayout: RelativeLayout
        var repliesLayout: RelativeLayout
        var dotsImageView: ImageView
        var flagTextView: TextView
        var isPrivateTag: RelativeLayout
        var parentCommentLayout: RelativeLayout
        var background: RelativeLayout

        init {
            nameTextView = itemView.findViewById(R.id.nameTextView)
            profileImageView = itemView.findViewById(R.id.profileImageView)
            replyTextView = itemView.findViewById(R.id.replyTextView)
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView)
            repliesTextView = itemView.findViewById(R.id.repliesTextView)
            timeTextView = itemView.findViewById(R.id.timeTextView)
            attachmentsListView = itemView.findViewById(R.id.list)
            subCommentsList = itemView.findViewById(R.id.subCommentsList)
            loveTextView = itemView.findViewById(R.id.loveTextView)
            replyLayout = itemView.findViewById(R.id.replyLayout)
            repliesLayout = itemView.findViewById(R.id.repliesLayout)
            dotsImageView = itemView.findViewById(R.id.dotsImageView)
            flagTextView = itemView.findViewById(R.id.flagTextView)
            isPrivateTag = itemView.findViewById(R.id.isPrivateTag)
            parentCommentLayout = itemView.findViewById(R.id.parentCommentLayout)
            background = itemView.findViewById(R.id.background)

            // Setting Attachments Reyclerview
            val attachmentsManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            // Attachments scroll horizontally inside the row, whereas sub comments below use a
            // vertical manager.
            attachmentsListView.layoutManager = attachmentsManager
            attachmentsListView.adapter = attachmentsAdapter

            // Setting the sub comments list
            // linear layout manager, items scroll vertically
            val subCommentsManager = LinearLayoutManager(activity)
            subCommentsList.layoutManager = subCommentsManager
            subCommentsList.adapter = subCommentsAdapter

            // Link activity to description text view, this makes links clickable
            this.descriptionTextView.movementMethod = CustomLinkMovementMethod.getInstance(mActivity)
        }

        /**
         * Appends whatever BusProvider.register returns, one entry per attach, while onDetached
         * only logs, so the list grows across repeated attaches.
         */
        fun onAttached() {
            // Register this holder on the bus
            registeredBusObjects.add(BusProvider.register(this))
            Logger.i(
                TAG,
                String.format("Registered, id:%s", comment?.id)
            )
        }

        fun onDetached() {
            Logger.i(
                TAG,
                String.format("onDetached, id:%s", comment?.id)
            )
        }

        /**
         * Compares ids, so when both comment and commentReplyingTo are null (or both ids are null)
         * the result is true.
         */
        fun isReplyingToThisComment(): Boolean = this.comment?.id == this.commentReplyingTo?.id

        fun setThemeBasedOnIsReplyingToComment(isReplyingToComment: Boolean) {
            // In dark theme the outline is neither added nor removed, so whatever background the
            // layout already has stays.
            if (isDarkThemeEnabled) {
                return
            }

            val gd = GradientDrawable()
            gd.shape = GradientDrawable.RECTANGLE
            // Stroke width is 15 pixels; Color.parseColor throws IllegalArgumentException if the
            // stored theme colour string cannot be parsed.
            gd.setStroke(15, Color.parseColor(MyPreferences.themeColor))
            gd.cornerRadius = 0f
            gd.setColor(Color.WHITE)
            // A null background clears any earlier outline when this row is not the reply target.
            val background = if (isReplyingToComment) gd else null
            parentCommentLayout.background = background
        }

        fun setThemeBasedOnIsReplyingToComment() {
            setThemeBasedOnIsReplyingToComment(isReplyingToThisComment())
        }

        @Subscribe
        fun onReplyToUserCommentStartedEvent(event: ReplyToUserCommentStartedEvent) {
            // Update Comment Replying to
            commentReplyingTo = event.parentComment
            // Otto delivers this only while the holder is registered, which starts in onAttached.
            setThemeBasedOnIsReplyingToComment()
        }

        @Subscribe
        fun onReplyToUserCommentFinishedEvent(event: ReplyToUserCommentFinishedEvent) {
            commentReplyingTo = null
            // Passes false explicitly instead of recomputing, because with commentReplyingTo now
            // null, isReplyingToThisComment would return true for a comment whose id is null and
            // wrongly keep the outline.
            setThemeBasedOnIsReplyingToComment(false)
        }
    }
}
