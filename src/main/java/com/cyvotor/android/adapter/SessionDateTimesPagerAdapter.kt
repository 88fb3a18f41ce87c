/*
 * Runs a two-page session picker: page 0 lists dates, and page 1 lists times under a back button
 * and a selected-date heading. Each page builds its own SessionDateTimesAdapter pair, and the
 * fields below keep the ones that receive data. Incoming dates and selections go to
 * SessionDateTimePagerAdapterPresenter, which is built with this adapter as its view, and the show
 * and set overrides copy lists and titles into the current adapters.
 */
package com.cyvotor.android.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.presneter.SessionDateTimePagerAdapterPresenter
import com.cyvotor.android.view.SessionDateTimesPagerAdapterView

import java.util.ArrayList

class SessionDateTimesPagerAdapter(activity: Activity, view: DescriptionBlocksAdapter.VideoInterviewOrEventHolder?) : PagerAdapter(), SessionDateTimesPagerAdapterView  {
    private var mActivity: Activity = activity
    private var mView: DescriptionBlocksAdapter.VideoInterviewOrEventHolder? = view
    private var mPresenter: SessionDateTimePagerAdapterPresenter = SessionDateTimePagerAdapterPresenter(this)
    /**
     * The time adapter is reassigned on every instantiateItem call, for either page, so it refers
     * to the page created last. The date adapter refers to page 0 once that page exists.
     */
    var dateAdapter: SessionDateTimesAdapter? = null
    var timeAdapter: SessionDateTimesAdapter? = null
    /**
     * Reassigned on each instantiateItem call, like timeAdapter, so it refers to the heading of
     * the most recently created page.
     */
    var selectedSessionTitle: TextView? = null
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(mActivity)
        val layout = inflater.inflate(R.layout.session_date_times_list, collection, false) as ViewGroup
        val sessionDateList = layout.findViewById<RecyclerView>(R.id.dateList)
        val pageDateAdapter = SessionDateTimesAdapter(this.mActivity, true, mView)
        // Keeps page 0's adapter as the target for dates. If page 1 is created first, its hidden
        // date adapter fills in until page 0 replaces it.
        if (position == 0 || dateAdapter == null) {
            dateAdapter = pageDateAdapter
        }
        sessionDateList.adapter = pageDateAdapter


        val sessionTimesList = layout.findViewById<RecyclerView>(R.id.timeList)
        timeAdapter = SessionDateTimesAdapter(this.mActivity, false, mView)
        sessionTimesList.adapter = timeAdapter

        val selectedDateLayout = layout.findViewById<RelativeLayout>(R.id.selectedDateLayout)
        val backButton = layout.findViewById<Button>(R.id.sessionBackButton)
        backButton.setBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))
        selectedSessionTitle = layout.findViewById(R.id.selectedSessionDateText)


        backButton?.setOnClickListener {
            // Only acts while the pager exists and is showing page 1; a press in any other state
            // does nothing.
            val isLoadingTimes = mView?.sessionsViewPager != null && mView?.sessionsViewPager!!.currentItem == 1
            if (isLoadingTimes) {
                mView?.sessionsViewPager?.setCurrentItem(0, true)
            }
        }

        // Page 0 shows only the date list, while page 1 shows the back button, the time list and
        // the selected-date heading.
        backButton.visibility = if (position == 0) View.GONE else View.VISIBLE

        sessionTimesList.visibility = if (position == 0) View.GONE else View.VISIBLE
        sessionDateList.visibility = if (position == 0) View.VISIBLE else View.GONE

        selectedDateLayout.visibility = if (position == 0) View.GONE else View.VISIBLE
        collection.addView(layout)

        // The presenter is notified last, once this page's adapters are stored in the fields and
        // the page is attached.
        mPresenter.onInstantiatedItem()

        return layout
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the inflated layout itself as the page key, so an identity check
        // matches a page to its view.
        return view === obj
    }

    override fun getCount(): Int {
        return 2 // dates listing and times listing
    }

    override fun showAvailableSessionDates(availableSessionDateTimes: ArrayList<TimeSlot>) {
        // Copies the list, so later changes to the caller's list do not change what the adapter
        // shows. If no page exists yet, the call does nothing.
        dateAdapter?.mContent = ArrayList(availableSessionDateTimes)
        dateAdapter?.notifyDataSetChanged()
    }

    override fun showAvailableSessionTimes(availableSessionDateTimes: ArrayList<TimeSlot>) {
        timeAdapter?.mContent = ArrayList(availableSessionDateTimes)
        timeAdapter?.notifyDataSetChanged()
    }

    override fun setAvailableSessionTitle(title: String) {
        selectedSessionTitle?.text = title
    }

    override fun notifyMyDataSetChanged() {

        dateAdapter?.notifyDataSetChanged()
        timeAdapter?.notifyDataSetChanged()
        // Refreshes both lists, asks the pager held by mView to remeasure its current page, and
        // then notifies this pager adapter itself.
        mView?.sessionsViewPager?.reMeasureCurrentPage()

        notifyDataSetChanged()
    }

    override fun getAvailableDates(): ArrayList<TimeSlot> {
        // Throws NullPointerException if called before any page has been instantiated;
        // getAvailableTimes below has the same precondition for timeAdapter.
        return dateAdapter!!.content
    }

    override fun getAvailableTimes(): ArrayList<TimeSlot>{

        return timeAdapter!!.content
    }

    fun setAvailableSessionDates(dates: ArrayList<TimeSlot>) {
        mPresenter.onSetAvailableSessionDates(dates)
    }

    fun setSelectedDate(date: TimeSlot) {
        mPresenter.onSelectedDate(date)

    }

}
