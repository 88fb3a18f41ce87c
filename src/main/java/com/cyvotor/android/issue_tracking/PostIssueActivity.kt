/*
 * Lets the user compose an issue: it collects the title, description, URL, issue type and priority
 * from the screen and hands them to PostIssuePresenter through the PostIssueView methods, which
 * also show, hide, enable and prefill each input. Attachments are handled by AttachmentsPresenter,
 * which receives this activity's activity results and permission results and adds or removes
 * attachment rows through onAddAttachmentView and onRemoveAttachmentView. onCreate binds every
 * view and both spinner adapters before it calls the presenter's onCreate, so the presenter can
 * fill the screen straight away. Priority options are plain strings held in CustomerArrayAdapter,
 * and issue types are held in IssuesTypesSpinnerAdapter.
 */
package com.cyvotor.android.issue_tracking

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.cyvotor.android.api.model.IssueTypeWrapper
import com.cyvotor.android.attachments.AttachmentsView
import com.cyvotor.android.attachments.presenter.AttachmentsPresenter
import com.cyvotor.android.attachments.view.AttachmentView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.issue_tracking.adapter.IssuesTypesSpinnerAdapter
import com.cyvotor.android.issue_tracking.presenter.PostIssuePresenter
import com.cyvotor.android.issue_tracking.view.PostIssueView
import com.cyvotor.android.library.R

class PostIssueActivity : BaseActivity(), PostIssueView, AttachmentView {
    private val TAG = "IssueDetailsActivity"

    lateinit var issueUrlEditText: EditText
    lateinit var titleEditText: EditText
    lateinit var descriptionEditText: EditText
    lateinit var prioritySpinner: Spinner
    lateinit var issueTypesSpinner: Spinner
    lateinit var priorityScoreLabel: TextView
    lateinit var attachmentsViewLayout: com.cyvotor.android.attachments.AttachmentsView
    lateinit var addAttachmentsView: RelativeLayout
    lateinit var priorityAdapter: CustomerArrayAdapter
    lateinit var issueTypesAdapter: IssuesTypesSpinnerAdapter
    /**
     * Both presenters are built during construction with this activity as their view, before
     * onCreate has assigned any lateinit view, so they must not call view methods until onCreate
     * runs.
     */
    private val mPresenter = PostIssuePresenter(this)
    var mAttachmentsPresenter: AttachmentsPresenter = AttachmentsPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_issue)

        issueTypesSpinner = findViewById(R.id.issue_type_selector)
        prioritySpinner = findViewById(R.id.issue_priority_selector)
        priorityScoreLabel = findViewById(R.id.priority_score_label)
        titleEditText = findViewById(R.id.title_edit_text)
        descriptionEditText = findViewById(R.id.description_edit_text)
        issueUrlEditText = findViewById(R.id.issue_url_text)
        val priority = resources.getStringArray(R.array.issuePriority)
        priorityAdapter =
            CustomerArrayAdapter(
                this
            )
        prioritySpinner.adapter = priorityAdapter
        issueTypesAdapter =
            IssuesTypesSpinnerAdapter(
                this
            )
        issueTypesSpinner.adapter = issueTypesAdapter
        attachmentsViewLayout = findViewById(R.id.attachmentsViewLayout)
        addAttachmentsView = findViewById(R.id.add_attachments_layout)
        // A tap on the add-attachments area goes to PostIssuePresenter, not to the attachments
        // presenter.
        addAttachmentsView.setOnClickListener {
            mPresenter.onAddAttachmentsClick()
        }
        // This runs only after every lateinit view and both adapters are assigned, so the
        // presenter may fill spinners and fields at once. Calling it earlier would hit
        // uninitialized lateinit properties.
        mPresenter.onCreate(savedInstanceState)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on without filtering, and the attachments presenter decides which
        // request codes it acts on.
        mAttachmentsPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun getPresenter(): BasePresenter = mPresenter
    override fun getAttachmentPresenter(): AttachmentsPresenter = mAttachmentsPresenter

    override fun onAddAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.addAttachmentView(attachmentView)
    }

    override fun onRemoveAttachmentView(attachmentView: AttachmentsView.AttachmentView) {
        attachmentsViewLayout.removeAttachmentView(attachmentView)
    }

    override fun setShowAttachmentsView(show : Boolean) {
        // GONE is used so the hidden layout takes no space.
        attachmentsViewLayout.visibility = if (!show) View.GONE else View.VISIBLE
    }

    override fun getURLEditText(): EditText {
        return issueUrlEditText
    }

    override fun setShowURLEditText(show: Boolean) {
        issueUrlEditText.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowPriorityScore(show: Boolean) {
        // The priority spinner and its label are always shown or hidden together.
        prioritySpinner.visibility = if (!show) View.GONE else View.VISIBLE
        priorityScoreLabel.visibility = if (!show) View.GONE else View.VISIBLE
    }

    override fun setPriorityScoreTypes(types: List<String>) {
        // clear() empties the list and notifies, then a fresh list replaces data and takes the new
        // types. For example, types ["low", "high"] leave getCount() at 2, with "low" at position
        // 0.
        with(priorityAdapter) {
            clear()
            data = arrayListOf()
            data.addAll(types)
            notifyDataSetChanged()
        }
    }

    override fun setPriorityScoreLabel(label: String) {
        priorityScoreLabel.text = label
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the attachments presenter's PERMISSION_REQUEST_CODE is forwarded; other
            // permission results are dropped.
            AttachmentsPresenter.PERMISSION_REQUEST_CODE -> {
                mAttachmentsPresenter.onRequestPermissionsResult(requestCode, permissions,grantResults)
            }
        }
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun removeAttachments() {
        mAttachmentsPresenter.removeAttachments()
    }

    override fun setIssueTypes(types: List<IssueTypeWrapper>) {
        issueTypesAdapter.setContent(types)
    }

    override fun getSelectedIssueType(): IssueTypeWrapper? {
        // Each wrapper's type string is lowercased and compared with the selected item's
        // toString(), and the first match is returned. For example, a type whose string is "Bug"
        // matches only a selected item whose string is "bug". The result is null when nothing is
        // selected or when no wrapper matches.
        return if (issueTypesSpinner.selectedItem != null) {
            issueTypesAdapter.getContent().find { it.type?.toString()?.
                lowercase() == issueTypesSpinner.selectedItem?.toString() }
        } else null
    }

    override fun getSelectedPriority(): String? {
        // This is null when the spinner has no selection, for example while the priority list is
        // empty.
        return prioritySpinner.selectedItem?.toString()
    }

    override fun getIssueTitle(): String {
        return titleEditText.text.toString()
    }

    override fun getDescription(): String {
        return descriptionEditText.text.toString()
    }

    override fun onCameraPermissionRejected() {

    }

    override fun onReadFilePermissionRejected() {

    }

    override fun setIssueTitle(title: String) {
        titleEditText.setText(title)
    }

    override fun setDescription(description: String?) {
        descriptionEditText.setText(description)
    }

    override fun setPriority(priority: String) {
        // getPosition is an exact indexOf on the current list, so a priority that is not in the
        // list gives -1.
        prioritySpinner.setSelection(priorityAdapter.getPosition(priority))
    }

    override fun setType(type: IssueTypeWrapper?) {
        // type must be non-null, because the !! throws NullPointerException on null.
        issueTypesSpinner.setSelection(issueTypesAdapter.getPosition(type!!))
    }

    override fun setEnableTitle(enable: Boolean) {
        titleEditText.isEnabled = enable
    }

    override fun setEnableUrl(enable: Boolean) {
        issueUrlEditText.isEnabled = enable
    }

    override fun setEnableDescription(enable: Boolean) {
        descriptionEditText.isEnabled = enable
    }

    override fun setEnableIssueTypeSpinner(enable: Boolean) {
        issueTypesSpinner.isEnabled = enable
    }

    override fun setEnablePrioritySpinner(enable: Boolean) {
        prioritySpinner.isEnabled = enable
    }

    /**
     * Spinner adapter over a plain list of priority strings, where each position is a list index
     * and each item ID equals its position.
     */
    class CustomerArrayAdapter(val activity: Activity) : BaseAdapter() {
        var data : ArrayList<String> = ArrayList()

        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            // A new platform dropdown row is inflated on every call and the item's string is
            // written into its text1 view. Because BaseAdapter's drop-down view defaults to
            // getView, the closed spinner and its dropdown use the same row.
            val view: View = LayoutInflater.from(activity)
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
                .apply {
                    findViewById<TextView>(android.R.id.text1).text = getItem(position)?.toString()
                }
            return view
        }

        fun getPosition(data: String): Int {
            // The match is case-sensitive, and it returns the first index when there are
            // duplicates or -1 when the string is absent.
            return this.data.indexOf(data)
        }

        fun clear() {
            data.clear()
            notifyDataSetChanged()
        }

        /**
         * Indexing the list directly throws for any position outside 0 until data.size.
         */
        override fun getItem(position: Int): Any? = data[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getCount(): Int = data.size
    }


}
