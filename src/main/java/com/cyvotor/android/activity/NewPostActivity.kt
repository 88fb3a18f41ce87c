/*
 * Builds a new post from a title, a description and media attachments, and hands the decisions to
 * two presenters. Both presenters are created in init, before onCreate runs, and the post
 * presenter is given the same AttachmentsPresenter, so the two share one attachments state.
 * onCreate binds the views, starts the post presenter, then wires the media button and the text
 * watchers, which send each edit to the presenter. Permission and activity results go back to the
 * attachments presenter, which calls back through the AttachmentView methods to add, remove or
 * show attachment rows.
 */
package com.cyvotor.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import com.cyvotor.android.activity.presenter.NewPostActivityPresenter
import com.cyvotor.android.activity.view.NewPostActivityView
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R

class NewPostActivity : BaseActivity(), NewPostActivityView, AttachmentView {

    val TAG = NewPostActivity::class.java.simpleName

    private var mPresenter: NewPostActivityPresenter
    private var mAttachmentsPresenter: AttachmentsPresenter

    lateinit var descriptionEditText: EditText
    lateinit var titleEditText: EditText
    lateinit var attachmentsViewLayout: AttachmentsView
    lateinit var progressBar: ProgressBar
    var uploadImageView: ImageView? = null

    /**
     * The presenters are built when the object is constructed, so they already exist before
     * onCreate and before any result callback reaches them.
     */
    init {
        mAttachmentsPresenter = AttachmentsPresenter(this)
        mPresenter = NewPostActivityPresenter(this, mAttachmentsPresenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_post_activity)

        // These lateinit fields are set here before mPresenter.onCreate runs. Reading them
        // earlier, through getDescription, getPostTitle or setShowLoading, would throw
        // UninitializedPropertyAccessException.
        descriptionEditText = findViewById(R.id.descriptionEditText)
        titleEditText = findViewById(R.id.titleEditText)
        attachmentsViewLayout = findViewById(R.id.attachmentsViewLayout)
        progressBar = findViewById(R.id.progressBar)

        mPresenter.onCreate(savedInstanceState)

        uploadImageView = findViewById(R.id.addMediaImageView)
        // A tap asks the attachments presenter to attach media and tags the request with the
        // User_Activity destination.
        uploadImageView?.setOnClickListener { mAttachmentsPresenter.onAttachMediaClicked(AttachmentDestination.User_Activity) }

        descriptionEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // onTextChanged fires on every edit, so the presenter gets the whole current text
            // after each keystroke. For example, typing "ab" sends "a" and then "ab". The before
            // and after hooks are left empty on purpose.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                mPresenter.onPostDescriptionChanged(p0.toString())
            }

        })
        titleEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                mPresenter.onPostTitleChanged(p0.toString())
            }

        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the attachments presenter's PERMISSION_REQUEST_CODE goes to it. Other codes get
        // only the base handling.
        if (requestCode == AttachmentsPresenter.PERMISSION_REQUEST_CODE) {
            mAttachmentsPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(TAG, "onActivityResult")
        // No request code is filtered here. Every activity result is passed on to the attachments
        // presenter.
        mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun getDescription(): String {
        return descriptionEditText.text.toString()
    }

    override fun getPostTitle(): String {
        return titleEditText.text.toString()
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setShowLoading(show: Boolean) {
        // GONE is used rather than INVISIBLE, so the hidden bar takes up no layout space. The same
        // applies to the attachments layout below.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getActivity(): BaseActivity {
        return this
    }

    override fun setEnablePostButton(enable: Boolean) {
        return
    }

    /**
     * Adding and removing both go to the AttachmentsView layout, which holds the attachment rows
     * that the presenter asks for.
     */
    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.addAttachmentView(attachmentView)
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun setShowAttachmentsView(show: Boolean) {
        attachmentsViewLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A refused camera permission is only logged, and the user sees nothing.
     */
    override fun onCameraPermissionRejected() {
        Logger.i(TAG, "onCameraPermissionRejected")
    }

    override fun onReadFilePermissionRejected() {
        return
    }

    companion object {
        public val NEW_POST_ACTIVITY_CODE = 837
    }

}
