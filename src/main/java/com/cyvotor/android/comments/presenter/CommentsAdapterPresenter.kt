/*
 * Binds each comment from the view's content list into a list row and handles the row's actions:
 * reply, like, edit, flag and delete. onLoadData stores the attachment id, hands the comments to
 * the view and reads contentId from the activity intent. It must run before onBindViewHolder,
 * which reads mView.content by position and dereferences contentId. The options menu makes a round
 * trip: onShowCommentsOption opens a DialogView with a bundle holding the comment id. The chosen
 * label comes back through onDialogItemClickedEvent, which matches it against the same string
 * resources and calls flag, edit or delete. Results go to other screens as BusProvider events and
 * update local state through CommentsHelper.
 */
package com.cyvotor.android.comments.presenter

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.comments.CommentsHelper
import com.cyvotor.android.comments.adapter.CommentsAdapter.ViewHolder
import com.cyvotor.android.comments.view.CommentsAdapterView
import com.cyvotor.android.dialogs.DialogView
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.DialogItemClickedEvent
import com.cyvotor.android.events.EditCommentEvent
import com.cyvotor.android.events.ReplyToUserCommentStartedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CommentType
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.LikeType
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R

import rx.Observable

/**
 * The isReplyingEnabled property is held here, but onBindViewHolder decides reply and like
 * visibility from its own parameter of the same name.
 */
class CommentsAdapterPresenter @SuppressLint("SetTextI18n")
constructor(var mView: CommentsAdapterView, var isReplyingEnabled: Boolean, bundle: Bundle?) {
    private val TAG = "CommentsAdapterPresenter"
    var privateCommenttoast: Toast? = null
    var attachmentId: String? = null
    var contentId: String? = null
    /**
     * Filled in init from the bundle's "isModContent" value as text. theCommentType maps "true" to
     * Mod_Activity and any other non-null text to User_Activity. When it is null, a set
     * attachmentId gives Gallery and otherwise Mod_Activity. For example, a stored Boolean false
     * becomes "false", which gives User_Activity.
     */
    var isModContentString: String?
    val theCommentType: CommentType
        @SuppressLint("DefaultLocale")
        get() {
            return if (isModContentString != null) {
                if (isModContentString == "true") {
                    CommentType.Mod_Activity
                } else {
                    CommentType.User_Activity
                }
            } else {
                if (attachmentId != null) {
                    CommentType.Gallery
                } else {
                    CommentType.Mod_Activity
                }
            }
        }
    /**
     * Set to true when a reply starts. Nothing in this class sets it back to false.
     */
    var isReplying = false
    /**
     * Changes two things during binding: which like endpoint is used, and whether the white text
     * colours are applied.
     */
    private var isInGalleryMode: Boolean = false

    init {
        // A null bundle or a missing key leaves this null, so the type then depends on
        // attachmentId.
        isModContentString = bundle?.get("isModContent")?.toString()
    }

    @SuppressLint("SetTextI18n")
    private fun setupDarkTheme(holder: ViewHolder) {
        holder.nameTextView.setTextColor(ContextCompat.getColor(mView.activity, R.color.white))
        holder.descriptionTextView.setTextColor(ContextCompat.getColor(mView.activity, R.color.white_seven))
    }

    private fun setShowReplies(showReplies: Boolean, position: Int, holder: ViewHolder) {
        holder.subCommentsList.visibility = if (showReplies) View.VISIBLE else View.GONE
    }

    /**
     * Both values are read with !! before the read-only check, so they rely on onBindViewHolder
     * having stored a comment with an author. The row is scrolled in both branches.
     */
    private fun onReplyCommentClicked(holder: ViewHolder) {
        val username = holder.comment?.author?.username!!
        val comment = holder.comment!!
        if (MyPreferences.readOnly) {
            Toast.makeText(mView.activity, mView.activity.getString(R.string.no_posting_only_read), Toast.LENGTH_LONG).show()
        } else {
            isReplying = true
            BusProvider.post(ReplyToUserCommentStartedEvent(username, comment))
        }
        scrollCommentIfNeeded(holder)
    }


    /**
     * Scrolls the list so the tapped row sits near 20% of the screen height. For example, with
     * screenHeight 2000 and a row top at y=1000, the ratio is 0.5. That gives 0.5-0.2=0.3 of the
     * height, a 600px scroll down; a row above the 20% line gives a negative delta and scrolls up.
     * The scroll is posted so it runs after the current layout pass, on the nested scroll view
     * when there is one and on the RecyclerView otherwise.
     */
    private fun scrollCommentIfNeeded(holder: ViewHolder) {
        val location = IntArray(2)
        holder.view.getLocationInWindow(location)
        val wantedPositionRelativeToScreen = (location[1].toFloat() / FCApp.screenHeight!!)
        val maxPositionRelativeToScreen = 0.2
        val deltaPositionRelativeToScreen = (wantedPositionRelativeToScreen - maxPositionRelativeToScreen)
        val deltaPositionY = FCApp.screenHeight!! * deltaPositionRelativeToScreen

        if (holder.nestedScrollView != null) {
            val yToActivity = holder.recyclerView.top
            val padding = FCApp.application?.convertDpToPixels(40f)?.toInt()
            val deltaY = deltaPositionY - padding!!

            holder.nestedScrollView?.post {
                holder.nestedScrollView?.smoothScrollBy(0, deltaPositionY.toInt())
            }
        } else {
            holder.recyclerView.post {
                holder.recyclerView.smoothScrollBy(0, deltaPositionY.toInt())
            }
        }

        Logger.i(TAG, "Replying To Comment Y: ${location[1]}. " +
                "Window Height: ${FCApp.screenHeight}. " +
                "wantedPositionRelativeToScreen: $wantedPositionRelativeToScreen. " +
                "deltaPositionRelativeToScreen= $deltaPositionRelativeToScreen. " +
                "deltaPositionY: $deltaPositionY"
        )
    }

    /**
     * Offers only the actions the comment allows. Flag is left out for the user's own comments and
     * for comments already flagged. The bundle travels with the dialog and comes back in
     * DialogItemClickedEvent, which is how the handlers learn the comment and attachment ids.
     */
    private fun onShowCommentsOption(comment: Comment, isMyComment: Boolean) {
        val optionsToChoose = arrayListOf<String>()
        if (comment.isEditable) {
            optionsToChoose.add(mView.activity.getString(R.string.edit))
        }
        if (comment.isFlaggable && !isMyComment && !comment.isFlagged) {
            optionsToChoose.add(mView.activity.getString(R.string.flag_comment))
        }

        if (comment.isDeletable) {
            optionsToChoose.add(mView.activity.getString(R.string.delete_comment))
        }
        val bundle = Bundle().apply {
            putString("commentId", comment.id.toString())
            putString("attachmentId", attachmentId)
        }
        DialogView(mView.activity, optionsToChoose).createDialog(bundle)
    }

    /**
     * Asks for confirmation first. The attachment comment endpoint replaces the content endpoint
     * when an attachmentId is given, and both need contentId to be set.
     */
    private fun deleteComment(
        commentId: String,
        attachmentId: String?
    ) {
        AlertDialog.Builder(mView.activity)
            .setTitle(mView.activity.getString(R.string.are_you_sure_you_want_to_delete))
            .setPositiveButton(mView.activity.getString(R.string.yes)) { dialog, which ->
                var apiCall = QualeVioApi.endpoints.deleteComment(contentId!!, commentId)
                if (attachmentId != null) {
                    apiCall = QualeVioApi.endpoints.deleteContentAttachmentComment(contentId!!, commentId, attachmentId)
                }

                // Posted before the request starts, so listeners can show progress while the call
                // runs.
                BusProvider.post(DeletedCommentEvent(null, true))

                QualeVioApi.run { apiCall }.subscribe({
                    // The comment is removed from the local list by id, rather than by reloading
                    // from the server, and the adapter is then refreshed.
                    mView.onLoadedComments(CommentsHelper.deleteCommentFromId(commentId.toInt(), mView.content), false)
                    mView.adapter.notifyDataSetChanged()
                    // The final event carries the attachment id when there is one, otherwise the
                    // content id.
                    BusProvider.post(DeletedCommentEvent((attachmentId ?: contentId)!!))

                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.DELETED_COMMENT)
                        .withProperties(EventProperty.getPostedCommentProperties(theCommentType, null))
                    )
                }, {
                    it.printStackTrace()
                    // No final DeletedCommentEvent follows a failure, so the full progress layout
                    // that the loading event showed on the detail screen is hidden here.
                    mView.activity.findViewById<View>(R.id.fullProgressBarLayout)?.visibility = View.GONE
                    Toast.makeText(mView.activity, mView.activity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
                })
                dialog.dismiss()
            }
            .setNegativeButton(mView.activity.getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()

    }

    /**
     * An id that is not in the loaded content posts nothing.
     */
    private fun editComment(commentId: String) {
        val comment = CommentsHelper.findComment(commentId.toInt(), mView.content)

        comment?.let {
            BusProvider.post(EditCommentEvent(comment))
        }
    }

    /**
     * Asks for a reason in an EditText and shows the keyboard at once. The text is read only when
     * OK is pressed, so an empty reason is still sent.
     */
    private fun flagComment(commentId: String) {
        val builder = AlertDialog.Builder(mView.activity)
        builder.setTitle(mView.activity.getString(R.string.report_concern))

        val input = EditText(mView.activity).apply {
            hint = mView.activity.getString(R.string.why_flag)
        }
        builder.setView(input)
        KeyboardHelper.showKeyboard(mView.activity, input)

        builder.setPositiveButton(mView.activity.getString(R.string.ok_txt)) { _, _ ->
            mView.activity.runOnUiThread { KeyboardHelper.hideSoftKeyboard(mView.activity, input) }
            // Uses the attachment comment endpoint only when the presenter holds an attachmentId.
            val apiCall: Observable<ApiResponse<Any>> =
                if (attachmentId == null)
                    QualeVioApi.endpoints.flagContentComment(contentId!!, commentId, input.text.toString())
                else
                    QualeVioApi.endpoints.flagContentAttachmentComment(
                        contentId!!, commentId, attachmentId!!,
                        input.text.toString()
                    )

            // The analytics event is logged before the request, so it is recorded even when
            // flagging fails.
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.FLAGGED_COMMENT)
                .withProperties(EventProperty.getPostedCommentProperties(theCommentType, null))
            )
            QualeVioApi.run { apiCall }.subscribe({ apiResponse ->
                if (!apiResponse.error) {
                    // Marks the loaded copy as flagged, which shows the flag label and drops the
                    // flag option on the next bind.
                    CommentsHelper.findComment(commentId.toInt(), mView.content)?.isFlagged = true
                    mView.adapter.notifyDataSetChanged()
                }
            }, { e ->
                e.printStackTrace()
                Toast.makeText(mView.activity, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show()
            })
        }

        builder.setNegativeButton(mView.activity.getString(R.string.cancel)) { dialog, _ ->
            dialog.cancel()
        }

        builder.show()
    }

    @Suppress("DEPRECATION")
    fun onLiked(isLiked: Boolean, holder: ViewHolder) {
        val drawable = ContextCompat.getDrawable(mView.activity, R.drawable.heart_line)
        val selectedDrawable = if (isLiked) {
            ContextCompat.getDrawable(mView.activity, R.drawable.selected_heart_line)
        } else {
            drawable
        }
        holder.loveTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(selectedDrawable, null, null, null)
    }

    /**
     * Dispatches on the label text shown in the dialog, so a label that matches none of the three
     * resources is ignored. Each branch needs the bundle to hold a "commentId".
     */
    fun onDialogItemClickedEvent(event: DialogItemClickedEvent) {
        val content = event.content
        when (content) {
            mView.activity.getString(R.string.flag_comment) -> {
                val commentId = event.bundle.getString("commentId")!!
                flagComment(commentId)
            }
            mView.activity.getString(R.string.edit) -> {
                val commentId = event.bundle.getString("commentId")!!
                editComment(commentId)
            }
            mView.activity.getString(R.string.delete_comment) -> {
                val commentId = event.bundle.getString("commentId")!!
                deleteComment(commentId, event.bundle.getString("attachmentId", null))
            }
        }
    }

    fun setIsGalleryMode(isInGalleryMode: Boolean) {
        this.isInGalleryMode = isInGalleryMode
    }

    /**
     * A null attachmentId keeps the one stored before. The intent must carry a "contentId" extra,
     * or the !! throws.
     */
    fun onLoadData(attachmentId: String?, comments: ArrayList<Comment>) {
        if (attachmentId != null) {
            this.attachmentId = attachmentId
        }
        mView.onLoadedComments(comments)

        val contentIdString = mView.activity.intent.getStringExtra("contentId")
        contentId = contentIdString!!
    }

    fun onBindViewHolder(holder: ViewHolder,
                         isReplyingEnabled: Boolean,
                         position: Int) {
        // Rows are recycled, so every view property below is set on each bind so that no state
        // from an earlier comment is left behind.
        val comment = mView.content[position]
        holder.position = position
        holder.comment = comment
        holder.isDarkThemeEnabled = isInGalleryMode

        // A null or empty message hides the text view.
        holder.descriptionTextView.visibility = if (comment.message?.isNotEmpty() == true) View.VISIBLE else View.GONE
        holder.descriptionTextView.text = HtmlHelper.fromHtml(comment.message)
        holder.nameTextView.text = comment.author?.username
        holder.timeTextView.text = DateHelper.getFormattedDifferenceInTime(
            DateHelper.convertUTCToDate(comment.postDate))
        FCApp.imageHelper.loadRedirectedImage(comment.author?.avatar!!, holder.profileImageView)
        holder.replyTextView.setOnClickListener {
            onReplyCommentClicked(holder)
        }
        holder.setThemeBasedOnIsReplyingToComment()

        holder.isPrivateTag.visibility = if (comment.isPrivateComment) View.VISIBLE else View.INVISIBLE
        holder.profileImageView.visibility = if (comment.hideProfilePhoto) View.GONE else View.VISIBLE

        if (!isReplyingEnabled) {
            holder.repliesTextView.visibility = View.GONE
            holder.replyTextView.visibility = View.GONE
            holder.repliesLayout.visibility = View.GONE
            holder.replyLayout.visibility = View.GONE
        } else {
            // Levels 0 to 3 show the reply controls. At level 4 or deeper, for example a reply to
            // a level-3 comment, they are hidden.
            holder.replyLayout.visibility = if (comment.level < 4) View.VISIBLE else View.GONE
            holder.repliesLayout.visibility = if (comment.level < 4) View.VISIBLE else View.GONE
        }

        holder.loveTextView.visibility = if (isReplyingEnabled) View.VISIBLE else View.GONE
        holder.loveTextView.text = "${comment.likeCount}"

        // Built once per bind and captured by the click listener. Gallery mode with a known
        // attachment switches to the attachment like endpoint.
        var apiCall = QualeVioApi.endpoints.likeContentComment(contentId!!, comment.id.toString())
        if (isInGalleryMode && attachmentId != null)
            apiCall = QualeVioApi.endpoints.likeContentAttachmentComments(
                contentId!!, attachmentId!!, comment.id.toString()
            )
        // In read-only mode or for a comment that cannot be liked, the user sees a toast. On
        // success the count comes from the response data and the heart is shown as selected.
        holder.loveTextView.setOnClickListener {
            if (MyPreferences.readOnly) {
                Toast.makeText(mView.activity, mView.activity.getString(R.string.no_posting_only_read), Toast.LENGTH_LONG).show()
            } else {
                if (comment.isLikeable) {
                    QualeVioApi.run { apiCall }.subscribe({
                        val data = it.data
                        holder.loveTextView.text = "${data?.likeCount}"
                        onLiked(true, holder)
                    }, { it.printStackTrace() })
                } else {
                    Toast.makeText(mView.activity, mView.activity.getString(R.string.cannot_like_comment), Toast.LENGTH_LONG).show()
                }
            }
            // Logged on every tap, including read-only and refused taps. The like type follows
            // attachmentId, not gallery mode.
            FCApp.analyticsManager?.logEvent(
                EventDetails(EventName.POSTED_LIKE)
                    .withProperties(EventProperty.getLikeProperty(
                        if (attachmentId == null) LikeType.Comment else LikeType.Attachment))
            )
        }

        // Resets the heart for this comment so a recycled row does not keep the previous comment's
        // icon.
        onLiked(comment.isLiked, holder)

        val hasAttachments = comment.attachments?.isNotEmpty() == true
        holder.attachmentsListView.visibility = if (hasAttachments) View.VISIBLE else View.GONE
        if (hasAttachments) {
            // Cleared before new data is set, so attachments from a recycled row do not carry
            // over.
            holder.attachmentsAdapter.clearData()
            holder.attachmentsAdapter.setData(comment.attachments!!, contentId!!)
            Logger.i(TAG, String.format("Comment:%s, attachments:%s", comment.message, comment.attachments?.size))
        }

        // Starts at "0" and is replaced when the comment has replies.
        holder.repliesTextView.text = String.format(
            mView.activity.getString(R.string.comment_replies_amount), "0")
        val replies = comment.subComments
        if (replies.isNotEmpty()) {
            holder.repliesTextView.text = String.format(
                mView.activity.getString(R.string.comment_replies_amount), replies.size.toString())

            holder.repliesTextView.setOnClickListener {
            }
            // The nested adapter receives this comment's subComments, and the nested list is shown
            // only when there are any.
            holder.subCommentsAdapter.setData(comment.subComments, true)
            setShowReplies(true, position, holder)
        }
        else {
            setShowReplies(false, position, holder)
        }
        holder.repliesLayout.visibility = View.GONE

        if (isInGalleryMode)
            setupDarkTheme(holder)

        // Reflects the local isFlagged value, which flagComment updates after a successful flag.
        holder.flagTextView.visibility = if (comment.isFlagged) View.VISIBLE else View.GONE

        val isMyComment = comment.author?.username.equals(MyPreferences.userName, ignoreCase = true)
        // Because && binds tighter than ||, the test is (not read-only and flaggable by another
        // user) or editable or deletable. Editable or deletable comments therefore get the menu
        // even in read-only mode, and the whole result is still hidden when replying is disabled.
        holder.dotsImageView.visibility = if (!MyPreferences.readOnly &&
            (!comment.isFlagged && comment.isFlaggable && !comment.author?.username.equals(MyPreferences.userName, ignoreCase = true))
                    || comment.isEditable
                    || comment.isDeletable) {
            if (isReplyingEnabled) View.VISIBLE else View.GONE
        } else View.GONE


        // Opens the options dialog, whose choice returns through onDialogItemClickedEvent.
        holder.dotsImageView.setOnClickListener {
            onShowCommentsOption(comment, isMyComment)
        }
    }
}
