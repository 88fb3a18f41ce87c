/*
 * Builds and binds rows for a list of session slots, shown either as dates or as times depending
 * on isShowingDates. onBindViewHolder reads the slot at position from the view's content, formats
 * its start time as a date or a time, sets the action label and attaches one listener to both the
 * label and its layout. Only date rows react to a click, passing the slot to mViewHolder if
 * present; time rows get a listener that does nothing.
 */
package com.cyvotor.android.presneter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.adapter.SessionDateTimesAdapter
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.view.SessionDateTimesAdapterView

class SessionDateTimesAdapterPresenter(
    val mView: SessionDateTimesAdapterView,
    val isShowingDates: Boolean,
    val mViewHolder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder?) {

    fun onCreateViewHolder(parent: ViewGroup): SessionDateTimesAdapter.ViewHolder {
        val context = mView.activity
        val view = LayoutInflater.from(context).inflate(R.layout.session_dates_item, parent, false)
        return SessionDateTimesAdapter.ViewHolder(view)
    }

    fun onBindViewHolder(holder: SessionDateTimesAdapter.ViewHolder, position: Int) {
        val availableTime = mView.content[position]

        if (holder.dateText != null) {
            // The casts assume every entry of content is a TimeSlot with a non-null startTime,
            // otherwise it throws.
            val text: CharSequence = if (isShowingDates) DateHelper.getFormattedBirthDate((availableTime as TimeSlot).startTime!!) else DateHelper.getFormattedTime((availableTime as TimeSlot).startTime!!)
            (holder.dateText as TextView).text = text
        }

        if (holder.actionText != null) {
            val text = if (isShowingDates) "VIEW TIMES" else "SELECT"
            (holder.actionText as TextView).text = text
        }

        val clickListener = View.OnClickListener {
            if (isShowingDates)
                mViewHolder?.setSelectedSessionDate(availableTime as TimeSlot)
        }

        if (holder.actionText != null)
            (holder.actionText as TextView).setOnClickListener(clickListener)

        if (holder.actionLayout != null)
            (holder.actionLayout as RelativeLayout).setOnClickListener(clickListener)

    }


}
