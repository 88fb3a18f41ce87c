/*
 * Shows a row of attachment thumbnails with an optional divider line. Each AttachmentView inflates
 * its own item and reports taps on its remove icon to a RemoveAttachmentListener. Callers add and
 * remove those items here, and a counter checks the shown items against a limit.
 */
package com.cyvotor.android.attachments

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.cyvotor.android.library.R

import java.io.File

class AttachmentsView : RelativeLayout {
    lateinit var linearLayout: LinearLayout
    lateinit var attachmentLayoutLine: View
    /**
     * Number of item views currently added. Add, remove and clear keep it in step, and add
     * compares it with attachmentsLimit.
     */
    var currentAttachments: Int = 0
    var attachmentsLimit: Int = 4
    var hideLines: Boolean = false

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Inflates into this view, so the lookups below find children of this layout.
        val view = RelativeLayout.inflate(context, R.layout.posting_attachments, this)
        linearLayout = view.findViewById(R.id.attachmentsLayout)
        attachmentLayoutLine = view.findViewById(R.id.attachmentLayoutLine)

        // Only the XML constructor passes attrs, so views created in code keep hideLines false and
        // show the line.
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it,
                    R.styleable.AttachmentsView, 0, 0)
            try {
                hideLines = typedArray.getBoolean(R.styleable.AttachmentsView_hideLines, false);
            } finally {
                typedArray.recycle()
            }
        }

        attachmentLayoutLine.visibility = if (hideLines) View.GONE else View.VISIBLE
    }

    fun addAttachmentView(attachmentView: AttachmentView) {
        // With the default limit of 4, the fifth add shows a toast and the view is not added.
        if (currentAttachments == attachmentsLimit) {
            Toast.makeText(context, context.getString(R.string.attachments_limit), Toast.LENGTH_LONG).show()
            return
        }
        linearLayout.addView(attachmentView.mView)
        currentAttachments++
    }

    fun removeAttachmentView(attachmentView: AttachmentView) {
        linearLayout.removeView(attachmentView.mView)
        // Counts down for whatever is passed, so callers pass only views that were added here.
        currentAttachments--
    }

    fun clearAttachments() {
        linearLayout.removeAllViews()
        currentAttachments = 0
    }

    fun setShowBottomLine(show: Boolean) {
        attachmentLayoutLine.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Inflates one attachment item without a parent. A tap on its remove icon hands this item to
     * the listener, which decides what removal means.
     */
    class AttachmentView(activity: Activity, removeAttachmentListener: RemoveAttachmentListener) {
        var mView: RelativeLayout
        var file: File? = null

        var attachmentImageView: ImageView
        var mRemoveAttachmentView: ImageView

        init {
            this.mView = activity.layoutInflater.inflate(R.layout.attachment_item, null) as RelativeLayout
            this.attachmentImageView = mView.findViewById(R.id.attachmentImageView)
            this.mRemoveAttachmentView = mView.findViewById(R.id.removeAttachmentImageView)

            mRemoveAttachmentView.setOnClickListener { removeAttachmentListener.onRemovedAttachment(this) }
        }
    }

    interface RemoveAttachmentListener {
        fun onRemovedAttachment(attachmentView: AttachmentView)
    }
}
