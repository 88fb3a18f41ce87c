/*
 * Turns a list of time slots into one entry per formatted date and, once a date is picked, into
 * that date's slots. onSetAvailableSessionDates stores the full list and shows the first slot for
 * each distinct date string. onSelectedDate filters that stored list with getSimilarDates, so it
 * needs a prior onSetAvailableSessionDates call or the !! throws. onInstantiatedItem refills the
 * view's dates from the stored list when the view has none.
 */
package com.cyvotor.android.presneter

import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.view.SessionDateTimesPagerAdapterView

class SessionDateTimePagerAdapterPresenter(var mView: SessionDateTimesPagerAdapterView) {
    var availableDateTimes: ArrayList<TimeSlot>? = null

    fun onInstantiatedItem() {
        // Skips refilling when the view already has dates; the refresh below runs regardless.
        if (availableDateTimes != null && availableDateTimes!!.isNotEmpty() && mView.getAvailableDates().isEmpty()) {
            onSetAvailableSessionDates(availableDateTimes!!)
        }
        mView.notifyMyDataSetChanged()
    }

    fun onSetAvailableSessionDates(dates: ArrayList<TimeSlot>) {
        availableDateTimes = dates

        // Keep only the first slot of each calendar day
        var uniqueDateTimes = ArrayList<TimeSlot>()
        val uniqueDates = ArrayList<String>()

        for (slot in dates) {
            val date = DateHelper.getFormattedBirthDate(slot.startTime!!)
            // The linear contains check keeps input order, and the first slot for each date wins.
            if (!uniqueDates.contains(date)) {
                uniqueDateTimes.add(slot)
                uniqueDates.add(date)
            }

        }
        mView.showAvailableSessionDates(uniqueDateTimes)

    }

    fun onSelectedDate(date: TimeSlot) {
        mView.setAvailableSessionTitle(DateHelper.getFormattedBirthDate(date.startTime!!))
        val targetDates = getSimilarDates(date, availableDateTimes!!)
        mView.showAvailableSessionTimes(targetDates)
    }

    companion object {
        fun getSimilarDates(dateToMatch: TimeSlot, availableDateTimes: List<TimeSlot>): ArrayList<TimeSlot> {
            val dateString = DateHelper.getFormattedBirthDate(dateToMatch.startTime!!)
            val similarDates = ArrayList<TimeSlot>()
            for (dateTime in availableDateTimes) {
                if (DateHelper.getFormattedBirthDate(dateTime.startTime!!) == dateString)
                    similarDates.add(dateTime)
            }
            return similarDates
        }
    }
}
