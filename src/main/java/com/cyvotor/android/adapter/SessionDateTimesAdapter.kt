/*
 * Shows a list of TimeSlot rows in a RecyclerView and passes row creation and binding to
 * SessionDateTimesAdapterPresenter, keeping only the data list itself. The same class serves as
 * either the date list or the time list, chosen by the isShowingDates flag given to the presenter.
 * SessionDateTimesPagerAdapter puts new data in by replacing mContent and then notifying.
 */
package com.cyvotor.android.adapter

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.presneter.SessionDateTimesAdapterPresenter
import com.cyvotor.android.view.SessionDateTimesAdapterView

import java.util.ArrayList

class SessionDateTimesAdapter(activity: Activity, isShowingDates: Boolean, view: DescriptionBlocksAdapter.VideoInterviewOrEventHolder?) : RecyclerView.Adapter<SessionDateTimesAdapter.ViewHolder>(), SessionDateTimesAdapterView  {
    /**
     * Property initialisers run in declaration order, so the presenter is built with this adapter
     * before mContent and mActivity below are assigned.
     */
    var mPresenter: SessionDateTimesAdapterPresenter = SessionDateTimesAdapterPresenter(this, isShowingDates, view)
    var mContent: ArrayList<TimeSlot> = ArrayList()
    val mActivity: Activity = activity

    override val activity: Activity get() = mActivity
    override val content: ArrayList<TimeSlot> get() = mContent
    override val adapter: RecyclerView.Adapter<ViewHolder> get() = this
    var mView: DescriptionBlocksAdapter.VideoInterviewOrEventHolder? = view

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return mPresenter.onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var actionText: TextView? = null
        var dateText: TextView? = null
        var actionLayout: RelativeLayout? = null

        init {
            actionText = itemView.findViewById(R.id.actionText)
            dateText = itemView.findViewById(R.id.dateText)
            actionLayout = itemView.findViewById(R.id.actionLayout)
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
            // stored theme colour must be a valid colour string such as #RRGGBB.
            actionLayout?.setBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))
        }
    }

}
