/*
 * Loads a content item by id and turns its description blocks into a step-by-step prompt flow
 * shown in a ViewPager2, one page per group of blocks, with an extra activity-detail page at the
 * end unless a block carries the activity-hidden tag. Divider blocks split the groups and are
 * queued in `dividers`. processTags pops the oldest divider each time a page is entered and sets
 * the step's flags: comment required or hidden, photo or video required, and an optional comment
 * reference. The Next button checks those flags, then either advances at once or posts the typed
 * comment through CommentsPresenter and advances later in onCommentPosted. The load order is
 * loadActivity, then setupFragments, then processIsActivityHidden, then processBlocks, whose first
 * processTags call applies the first divider.
 */
package com.cyvotor.android.multiprompt

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.activity.ActivityDetailFragment
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.comments.adapter.CommentsAdapter
import com.cyvotor.android.comments.presenter.CommentsPresenter
import com.cyvotor.android.comments.view.CommentsView
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.FileHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.view.CustomEditText

import java.io.File
import java.util.LinkedList

/**
 * Acts as the view for both the attachments and comments presenters, so they call back into it;
 * many of the CommentsView callbacks below are empty or return null here.
 */
class MultiPromptActivity : BaseActivity(), AttachmentView, CommentsView {
    private lateinit var viewPager: ViewPager2
    private lateinit var nextButton: Button
    var sendProgressBar: ProgressBar? = null
    lateinit var editTextMessage: CustomEditText
    lateinit var postLayout: LinearLayout
    var buttonsLayout: RelativeLayout? = null

    lateinit var addMediaImageView: ImageView
    lateinit var attachmentsViewLayout: AttachmentsView
    var steps : TextView? = null

    /**
     * The same AttachmentsPresenter instance is handed to the comments presenter, and both receive
     * this activity as their view.
     */
    var mAttachmentsPresenter: AttachmentsPresenter = AttachmentsPresenter(this)
    var mCommentsPresenter = CommentsPresenter(this, mAttachmentsPresenter)

    var isActivityHidden: Boolean = false
    var isAttachmentForComments = false

    var lastSubmission = false

    /**
     * Nullable because it is read with `extras?.getBoolean`, which yields null when there are no
     * extras.
     */
    var randomSteps : Boolean? = false

    /**
     * processBlocks appends dividers in document order, and processTags removes them from the
     * front, one per page entered.
     */
    var dividers: LinkedList<DescriptionBlock> = LinkedList()
    var isCommentRequired = true

    /**
     * Null until the first processTags call; the checks compare with `== true`, so null means not
     * required.
     */
    var isVideoRequired: Boolean? = null
    var isPhotoRequired: Boolean? = null

    var commentReference: String? = null

    var isVideoAttached = false
    var isPhotoAttached = false
    var isCommentHidden: Boolean = false
    var contentId: String? = null

    class MultiPrompt (var block: DescriptionBlock?)
    class MultiPrompts {
        var commentReference: String? = null
        var prompts: List<MultiPrompt>?
        var isCommentRequired: Boolean? = null
        var divider: DescriptionBlock? = null
        constructor(prompts: List<MultiPrompt>) {
            this.prompts = prompts
        }
    }

    var prompts: List<MultiPrompts>? = null

    /**
     * A placeholder until setupFragments sets the real page count; nextFragment and the Next
     * button compare page indexes against it.
     */
    private var fragmentCount = 10

    /**
     * Holds the unsubscribe action of the content request so onDestroy can drop a response that
     * arrives after the activity is gone.
     */
    private var cancelLoad: (() -> Unit)? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.multiprompt_activity)

        viewPager = findViewById(R.id.viewPager)
        // Swiping is off, so pages change only through nextFragment, keeping the divider pops in
        // step with the visible page.
        viewPager.isUserInputEnabled = false

        editTextMessage = findViewById(R.id.editTextMessage)
        postLayout = findViewById(R.id.postLayout)
        buttonsLayout = findViewById(R.id.buttons)
        steps = findViewById(R.id.steps)
        addMediaImageView = findViewById(R.id.addMediaImageView)
        attachmentsViewLayout = findViewById(R.id.attachmentsViewLayout)
        sendProgressBar = findViewById(R.id.sendProgressBar)
        // Marks that a result is expected, so onActivityResult forwards it to the presenters.
        findViewById<View>(R.id.addMediaImageView).setOnClickListener {
            isAttachmentForComments = true
            mAttachmentsPresenter.onAttachMediaClicked(AttachmentDestination.Comment)
        }

        nextButton = findViewById(R.id.nextButton)
        baseActivity.setShowActionBar(false)
        nextButton.setOnClickListener {
            // The checks run in order (comment, then video, then photo), and the first failure
            // shows a toast and stops the click.
            if (isCommentRequired && editTextMessage.text?.toString()?.isEmpty() == true) {
                Toast.makeText(getActivity(), R.string.comment_required, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (isVideoRequired == true && !isVideoAttached) {
                Toast.makeText(getActivity(), R.string.video_required, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (isPhotoRequired == true && !isPhotoAttached) {
                Toast.makeText(getActivity(), R.string.photo_required, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Without typed text an attachment can be posted only under a comment reference, since
            // an empty comment is refused. Such a post advances in onCommentPosted, like a typed one.
            val postsAttachmentOnly = !isCommentHidden && (isPhotoAttached || isVideoAttached) && commentReference?.isNotEmpty() == true
            // Advances at once when the comment box is hidden, or when there is no text and no
            // attachment-only post; in every other case the post goes out below and the page
            // advances in onCommentPosted.
            if (!isCommentHidden) {
                if (editTextMessage.text?.toString()?.isEmpty() == true && !postsAttachmentOnly) nextFragment()
            } else {
                nextFragment()
            }

            // On the direct path nextFragment has already moved, so this is the new index. For
            // example, with fragmentCount 4, moving from page 2 gives current 3 == fragmentCount -
            // 1, which hides the post layout on the detail page.
            val current = viewPager.currentItem
            Logger.i("SWIPE", "Current: $current, fragmentCount: $fragmentCount")
            if (current == fragmentCount - 1 && !isActivityHidden) {
                postLayout.visibility = View.GONE
            }

            // Marks the final step either by the Submit label or by being on the last prompt page
            // before the detail page.
            if (nextButton.text == getString(R.string.submit) || current == fragmentCount - 2 && !isActivityHidden) {
                lastSubmission = true
            }

            // Nothing to post here; only on the Submit step is onCommentPosted run directly, to
            // trigger the completion handling.
            if (editTextMessage.text.toString().isEmpty() && !postsAttachmentOnly) {
                if (nextButton.text == getString(R.string.submit) && editTextMessage.text?.toString()?.isEmpty() == true) {
                    onCommentPosted()
                }
                return@setOnClickListener
            }

            var commentText = editTextMessage.text.toString()
            // With reference "Q1" and text "yes", this sends
            // "<p><i>Q1</i></p><br><p><b>yes</b></p>".
            commentText = if (commentReference != null && commentReference?.isNotEmpty() == true) {
                "<p><i>" + commentReference + "</i></p><br>" + "<p><b>" + commentText + "</b></p>"
            } else {
                commentText
            }
            mCommentsPresenter.onPostCommentClicked(commentText)
            attachmentsViewLayout.clearAttachments()
            KeyboardHelper.hideSoftKeyboard(getActivity())
            editTextMessage.setText("")
            // Stays disabled until onCommentPosted re-enables it, so a second tap can't post
            // twice.
            nextButton.isEnabled = false
        }

        // Saved state takes precedence over the launch intent; onSaveInstanceState writes the same
        // two keys.
        val extras = savedInstanceState ?: intent?.extras
        contentId = extras?.getString("contentId")
        randomSteps = extras?.getBoolean("randomSteps", false)

        // Throws if neither source supplied a contentId.
        loadActivity(contentId!!)
        mCommentsPresenter.onCreateChild(extras)
        baseActivity.setShowActionBar(false)
        baseActivity.supportActionBar?.hide()
        baseActivity.actionBar?.hide()
        setShowPostCommentAttachmentView(true)
    }

    /**
     * Moves one page forward, updates the step counter and applies the next divider's tags through
     * processTags, which runs even when already on the last page.
     */
    fun nextFragment() {
        val current = viewPager.currentItem
        if (current < fragmentCount - 1) {
            viewPager.setCurrentItem(current + 1, true)
            // The counter shows the 1-based page against fragmentCount - 1. For example, with
            // fragmentCount 4, moving from 0 to 1 gives 2 and 3.
            steps?.text = String.format(getString(R.string.steps), viewPager.currentItem + 1, fragmentCount - 1)
            // Hidden when moving onto the final page, meaning the detail page when it exists.
            if (!isActivityHidden) steps?.visibility = if (current == fragmentCount - 2) View.GONE else View.VISIBLE
        }

        processTags()

        Logger.i("Logger", "fragmentCount: $fragmentCount, current: $current")

        // With the detail page present, the action bar shows only when landing on it; without it,
        // the button becomes Submit on reaching the last prompt page.
        if (!isActivityHidden) {
            baseActivity.setShowActionBar(current == fragmentCount - 2)
        } else {
            if (current == fragmentCount - 2) {
                nextButton.text = getString(R.string.submit)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("contentId", contentId)
        outState.putBoolean("randomSteps", randomSteps == true)
    }

    override fun onDestroy() {
        cancelLoad?.invoke()
        cancelLoad = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            AttachmentsPresenter.PERMISSION_REQUEST_CODE -> mAttachmentsPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The lazy match takes the shortest span. "a comment-reference/Why?/comment-reference b" gives
     * "Why?", and text with no match gives an empty string.
     */
    fun extractReference(input: String): String {
        val regex = """comment-reference/(.*?)/comment-reference""".toRegex()
        val matchResult = regex.find(input)
        return matchResult?.groups?.get(1)?.value.orEmpty()
    }

    /**
     * Three prompt groups give fragmentCount 4 with the detail page and a step total of 3; with
     * the activity hidden they give 3 pages and a total of 2.
     */
    fun setupFragments(blocks: List<DescriptionBlock>) {
        processIsActivityHidden(blocks)

        prompts = processBlocks(blocks)
        fragmentCount = if (!isActivityHidden) prompts?.size?.plus(1)!! else prompts!!.size

        steps?.text =
            String.format(getString(R.string.steps), 1, fragmentCount - 1)

        viewPager.adapter = object : FragmentStateAdapter(this@MultiPromptActivity) {
            override fun getItemCount(): Int = fragmentCount

            override fun createFragment(position: Int): Fragment {
                // Only the extra position past the last prompt group becomes the detail fragment.
                return if (position == prompts!!.size && !isActivityHidden) {
                    val fragment = ActivityDetailFragment()
                    val bundle = Bundle()
                    bundle.putString("contentId", contentId)
                    bundle.putBoolean("isModContent", true)
                    fragment.arguments = bundle
                    fragment
                } else {
                    MultiPromptFragment.newInstance(prompts!![position])
                }
            }
        }
    }

    /**
     * Stops at the first block that carries the tag, so the flag ends true if any block has it; an
     * empty list leaves the flag unchanged.
     */
    fun processIsActivityHidden(blocks: List<DescriptionBlock>) {
        for (block in blocks) {
            isActivityHidden = if (block.text?.contains("activity-hidden") == true) {
                true
            } else {
                false
            }
            if (isActivityHidden) break
        }
    }

    /**
     * The success callback builds the pages and throws if the response has no hyper items;
     * failures are logged and shown as a toast.
     */
    fun loadActivity(activityId: String) {
        val call = QualeVioApi.run { QualeVioApi.getEndpoints().getContent(activityId) }
        val subscription = call.subscribe({ response ->
            val hyperItems = response.data?.content?.descriptionHyperMessage?.hyperItems?.toList()
            setupFragments(hyperItems!!)
        }, { error ->
            error.printStackTrace()
            Toast.makeText(this, error.localizedMessage ?: error.toString(), Toast.LENGTH_LONG).show()
        })
        cancelLoad = { subscription.unsubscribe() }
    }

    /**
     * Each divider starts a step with no attachments counted. Its text can't be null here, because
     * processBlocks queues only blocks whose text contains the divider tag.
     */
    fun processTags() {
        if (dividers.isNotEmpty()) {
            isPhotoAttached = false
            isVideoAttached = false
            val divider = dividers.pop()
            val dividerText = divider.text
            // A comment is required only when the divider has the tag and at least one more
            // divider is still queued, so the step of the last divider never requires one.
            isCommentRequired = dividers.size > 0 && dividerText?.contains("comment-required") == true
            isCommentHidden = dividerText?.contains("comment-hidden") == true
            isVideoRequired = dividerText?.contains("comment-video-required") == true
            isPhotoRequired = dividerText?.contains("comment-photo-required") == true
            commentReference = extractReference(dividerText!!)
            editTextMessage.visibility = if (isCommentHidden) View.INVISIBLE else View.VISIBLE
            buttonsLayout?.visibility = if (isCommentHidden) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Blocks [D1, A, B, D2, C] give dividers [D1, D2] and groups [[A, B], [C]]. Back-to-back
     * dividers create no empty group, and blocks before the first divider form a group of their
     * own.
     */
    fun processBlocks(blocks: List<DescriptionBlock>): List<MultiPrompts> {
        prompts = ArrayList()
        val allPrompts: MutableList<MultiPrompt> = mutableListOf()

        for (hyperItem in blocks) {
            if (hyperItem.text?.contains("multi-prompt-divider") == true) {
                dividers.add(hyperItem)
                if (allPrompts.isNotEmpty()) {
                    (prompts as ArrayList<MultiPrompts>).add(MultiPrompts(allPrompts.toList()))
                    allPrompts.clear()
                }
            } else {
                allPrompts.add(MultiPrompt(hyperItem))
            }
        }

        if (allPrompts.isNotEmpty()) {
            (prompts as ArrayList<MultiPrompts>).add(MultiPrompts(allPrompts))
        }

        // Pops the first divider, so its tags govern the first page before any Next tap.
        processTags()

        Log.i("MultiPrompt", "randomSteps: $randomSteps")
        // Only the groups are shuffled, while dividers stay in document order, so each page
        // receives the tags of its position rather than of its original group.
        if (randomSteps == true) {
            prompts = prompts?.shuffleExceptFirstAndLast()
        }
        return prompts as ArrayList<MultiPrompts>
    }

    /**
     * Lists of two or fewer items come back as is; [a, b, c, d] becomes a, then b and c in random
     * order, then d.
     */
    fun <T> List<T>.shuffleExceptFirstAndLast(): List<T> {
        if (this.size <= 2) return this
        val middle = this.subList(1, this.size - 1).shuffled()
        return listOf(this.first()) + middle + this.last()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded only after the add-media button has set the flag.
        if (isAttachmentForComments) {
            mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data)
            mCommentsPresenter.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each flag, once true, stays true until processTags resets it for the next step; any image
     * counts as a photo and any video counts as a video.
     */
    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        FCApp.setCanCancelUpload(false)
        if (!isPhotoAttached) {
            isPhotoAttached = attachmentView.file != null && FileHelper.isImage(attachmentView.file!!)
        }

        if (!isVideoAttached) {
            isVideoAttached = attachmentView.file != null && FileHelper.isVideo(attachmentView.file!!)
        }
        attachmentsViewLayout.addAttachmentView(attachmentView)
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The presenters use this to show toasts and hide the keyboard on this activity.
     */
    override fun getActivity(): Activity {
        return this
    }

    override fun addComment(comment: Comment) {
    }

    override fun getComments(): ArrayList<Comment> {
        return ArrayList()
    }

    override fun updateComment(comment: Comment) {

    }

    override fun clearComments() {

    }

    override fun onCommentsLoaded(attachmentId: String?, comments: ArrayList<Comment>) {

    }

    override fun setShowViewActivityLayout(show: Boolean) {

    }

    override fun setShowPostingLayout(show: Boolean) {

    }

    override fun setEnableCommentsButton(enable: Boolean) {

    }

    override fun setShowLoadingComments(show: Boolean) {

    }

    override fun setShowDimView(show: Boolean) {

    }

    override fun setShowReplyingToLayout(show: Boolean) {

    }

    override fun setCommentsHeaderTitle(title: String) {

    }

    override fun setCommentEditText(text: String) {

    }

    override fun getReplyToTextView(): TextView? {
        return null
    }

    override fun getExpandIcon(): ImageView? {
        return null
    }

    override fun getNestedScrollView(): NestedScrollView? {
        return null
    }

    override fun getLockIcon(): ImageView? {
        return null
    }
    override fun getCommentsAdapter(): CommentsAdapter? {
        return null
    }

    /**
     * The activity serves as its own BaseActivity for the action-bar calls in onCreate and
     * nextFragment.
     */
    override val baseActivity: BaseActivity get() {
        return this
    }


    /**
     * Called after a successful post, and directly from the Submit path with empty text. It moves
     * to the next page and unlocks the button.
     */
    override fun onCommentPosted() {
        nextFragment()
        nextButton.isEnabled = true
        Toast.makeText(this, getString(R.string.just_posted), Toast.LENGTH_LONG).show()
        // Without a detail page to show, the last submission locks the input and attachment
        // controls for good.
        if (isActivityHidden && lastSubmission) {
            editTextMessage.isEnabled = false
            nextButton.isEnabled = false
            setShowPostCommentAttachmentView(false)
        }
        if (lastSubmission) {
            Toast.makeText(this, getString(R.string.completed_thank_you), Toast.LENGTH_LONG).show()
            // Records this content id in preferences as completed.
            MyPreferences.addMultiPromptToList(contentId!!)
        }
    }

    override fun getEditText(): CustomEditText {
        return editTextMessage
    }

    /**
     * The progress bar takes the Next button's place while a post is sending.
     */
    override fun setShowSendProgressBar(show: Boolean) {
        nextButton.visibility = if (show) View.GONE else View.VISIBLE
        sendProgressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the row doesn't shift when it is
     * hidden.
     */
    override fun setShowPostCommentAttachmentView(show: Boolean) {
        addMediaImageView.visibility = if (show) View.VISIBLE else View.INVISIBLE
        addMediaImageView.isEnabled = show
    }

    override fun clearAttachments() {
    }

    /**
     * Re-allows upload cancelling, which onAddAttachmentView disabled.
     */
    override fun removeAttachments() {
        mAttachmentsPresenter.removeAttachments()

        FCApp.setCanCancelUpload(true)

    }

    override fun getCommentsRecyclerView(): RecyclerView? {
        return null
    }

    override fun onApiError(message: String?) {

    }

    override fun setViewText(text: String) {

    }

    override fun setEmptyViewText(text: String) {

    }

    override fun setShowEmptyView(show: Boolean) {
    }

    override fun setEnableCommentsDarkTheme(enable: Boolean) {
    }

    override fun setCommentEditText(text: Spanned) {
    }

    override fun setShowSendButton(show: Boolean) {

    }

    override fun setShowCommentsCount(show: Boolean) {
    }

    override fun setReplyingToLayoutBackgroundColor(color: Int) {

    }

    override fun setReplyTextColor(color: Int) {

    }

    override fun getCancelReplyTextView(): TextView? {
        return null
    }

    override fun getPresenter(): BasePresenter? {
        return null
    }

    override fun showAlertDialogWithDismiss(title: String, message: String) {

    }

    override fun showAlertDialogWithDismiss(title: String, message: String, listener: DialogInterface.OnClickListener, negativeText: String?) {

    }

    override fun showAlertDialogWithTwoOptions(message: String, positiveText: String, negativeText: String, positivelistener: DialogInterface.OnClickListener, negativelistener: DialogInterface.OnClickListener) {

    }

    override fun showAlertDialogWithTwoOptions(title: String?, message: String, positiveText: String, negativeText: String, positivelistener: DialogInterface.OnClickListener, negativelistener: DialogInterface.OnClickListener) {

    }

    override fun onCameraPermissionRejected() {
    }

    override fun onReadFilePermissionRejected() {
    }

    override fun scrollToPosition(position: Int) {
    }

    override fun navigateToActivity(intent: Intent) {

    }

    override fun addAttachmentView(file: File) {

    }



}
