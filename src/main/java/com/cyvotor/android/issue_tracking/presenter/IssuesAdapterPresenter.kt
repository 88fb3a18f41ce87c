/*
 * Fills each recycled issue row from the view's content list and wires its taps.
 * onCreateViewHolder inflates a row against the view's activity, and onBindViewHolder writes the
 * title, vote and comment counts, relative date, alias link, type badge, status dot and author
 * into it. The alias copies a ticket URL to the clipboard, and the whole row opens
 * IssueDetailsActivity for a result. Rows are reused, so each bind also resets the filter,
 * visibility and tint it may have set for an earlier item.
 */
package com.cyvotor.android.issue_tracking.presenter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.issue_tracking.IssueDetailsActivity
import com.cyvotor.android.issue_tracking.adapter.IssuesAdapter
import com.cyvotor.android.issue_tracking.view.IssuesAdapterView
import com.cyvotor.android.library.R

class IssuesAdapterPresenter(private val mView: IssuesAdapterView) {
    companion object {
        /**
         * Request code handed to startActivityForResult, so the activity's result callback can
         * tell this launch apart from others.
         */
        val ISSUES_CODE = 1378
    }

    val TAG = "ContentAdapterPresenter"
    fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row gets its layout params.
        val v = LayoutInflater.from(mView.activity)
                .inflate(R.layout.issue_list_item, parent, false)
        return IssuesAdapter.ViewHolder(v, mView.activity)
    }


    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each content element is cast to IssueItem, so any other element type throws
        // ClassCastException.
        val issueItem = mView.content[position] as IssueItem
        (holder as IssuesAdapter.ViewHolder).titleTextView.text = issueItem.title
        var votes = issueItem.totalUpVote.toString()
        (holder as IssuesAdapter.ViewHolder).upVotes.text = votes
        votes = issueItem.totalDownVote.toString()
        (holder as IssuesAdapter.ViewHolder).downVotes.text = votes
        (holder as IssuesAdapter.ViewHolder).dateTextView.text = DateHelper.getFormattedDifferenceInTime(
                DateHelper.convertUTCToDate(issueItem.createdDate!!))
        holder.aliasText.text = issueItem.alias
        holder.aliasText.isClickable = true
        holder.aliasText.setLinkTextColor(mView.activity.getColor(R.color.blue_vote))
        holder.aliasText.movementMethod = LinkMovementMethod.getInstance()

        // Copies the ticket link to the clipboard
        holder.aliasText.setOnClickListener {
            // For example, projectId 5 and issueId 42 give
            // "<base>/member/v2/deltaTesting/tickets?id=5#ticketId=42".
            val url = "${ConfigHelper.getBaseUrl()}/member/v2/deltaTesting/tickets?id=${issueItem.projectId}#ticketId=${issueItem.issueId}"
            val clipboard: ClipboardManager =
                    mView.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("link", url)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(mView.activity, mView.activity.getString(R.string.copied),
                    Toast.LENGTH_LONG).show()
        }
        // The anchor makes the alias render as a link in the link color; the click listener above
        // handles the tap.
        var text = "<a href=''>" +
                " ${issueItem.alias} " +
                "</a>";
        (holder as IssuesAdapter.ViewHolder).aliasText.text = Html
                .fromHtml(text)
        holder as IssuesAdapter.ViewHolder

        // These calls run after the blue link color, so the theme color wins. Color.parseColor
        // throws on a string it cannot read, so themeColor must hold a valid color such as
        // "#RRGGBB".
        holder.aliasText.setLinkTextColor(Color.parseColor(MyPreferences.themeColor))
        holder.aliasText.setTextColor(Color.parseColor(MyPreferences.themeColor))

        // An unparseable markerColor is swallowed, leaving the background without the filter; a
        // recycled row's filter is cleared first.
        holder.issueTypeLayout.background.clearColorFilter()
        try {
            issueItem.issueTypeDTO?.markerColor?.let {
                // SRC_ATOP paints the marker color over the background's opaque pixels only.
                holder.issueTypeLayout.getBackground()
                        .setColorFilter(Color.parseColor(it), PorterDuff.Mode.SRC_ATOP)
            }
        } catch (e: Exception) {
        }

        (holder as IssuesAdapter.ViewHolder).issueTypeLayout.visibility = if (issueItem.hideIssueType) View.GONE else View.VISIBLE
        // A null type shows "NA", and "FEATURE" shows "feature".
        holder.issueTypeText
                .text = issueItem.issueType?.lowercase() ?: "NA"
        // The match is case-sensitive on the raw value, so "bug" or a null type falls through to
        // issue_status_other.
        var color = when (issueItem.issueType) {
            "FEATURE" -> R.color.issue_status_feature
            "BUG" -> R.color.issue_status_bug
            "ISSUE" -> R.color.issue_status_new
            else -> R.color.issue_status_other
        }
        holder.issueTypeLayout.backgroundTintList = ColorStateList
                .valueOf(ContextCompat.getColor(mView.activity, color))
        holder.statusText.text = issueItem.status
        // Only "New" tints the dot. For any other status the tint is cleared here.
        if (issueItem.status == "New") {
            ImageViewCompat.setImageTintList(holder.statusDot, ColorStateList
                    .valueOf(ContextCompat.getColor(mView.activity, R.color.pink)))
        } else {
            ImageViewCompat.setImageTintList(holder.statusDot, null)
        }
        holder.authorText.text = issueItem.displayUserName
        holder.commentsTextView.text = issueItem.totalComments.toString()
        // The listener is replaced on every bind, so a recycled row opens the item it shows now.
        holder.view.setOnClickListener {
            goToIssueDetailsActivity(
                    issueItem.issueId, issueItem.projectId)
        }
    }

    /**
     * Passes both ids as Int extras under the keys "issueId" and "projectId".
     */
    fun goToIssueDetailsActivity(issueId: Int, projectId: Int) {
        val i = Intent(mView.activity, IssueDetailsActivity::class.java)
        i.putExtra("issueId", issueId)
        i.putExtra("projectId", projectId)
        mView.activity.startActivityForResult(i, ISSUES_CODE)
    }

}
