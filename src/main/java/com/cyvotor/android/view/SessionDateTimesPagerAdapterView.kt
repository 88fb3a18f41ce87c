/*
 * The view contract for a pager of available session dates and times: getters for the current
 * lists, setters that show new lists, a title and a change notification.
 */
package com.cyvotor.android.view

import com.cyvotor.android.api.model.TimeSlot
import java.util.ArrayList

interface SessionDateTimesPagerAdapterView {
    fun getAvailableTimes(): ArrayList<TimeSlot>
    fun getAvailableDates(): ArrayList<TimeSlot>

    fun showAvailableSessionDates(availableSessionDateTimes: ArrayList<TimeSlot>)
    fun showAvailableSessionTimes(availableSessionDateTimes: ArrayList<TimeSlot>)

    fun notifyMyDataSetChanged()

    fun setAvailableSessionTitle(title: String)
}
