/*
 * Stateless companion functions that pick slots from a list of video session time slots.
 * getNextSelectedVideoSessionTime and getCompletedTime sort a new list by startTime and return the
 * earliest match. hasOtherThanSelectedSession drops slots by id, then delegates to
 * areAvailableSessionsAreInFuture.
 */
package com.cyvotor.android.video.helper

import com.cyvotor.android.api.model.AvailableDateTimeStatus
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.DateHelper
import java.util.Date

class VideoSessionsHelper {

    companion object {
        /**
         * Returns the first slot, in ascending start order, that has status USER_NO_SHOW at any
         * time, or that has one of the six grouped statuses and starts in the future or at most
         * 120 minutes ago. A null list, an empty list or no match gives null.
         */
        fun getNextSelectedVideoSessionTime(availableDateTimes: List<TimeSlot>?): TimeSlot? {
            val sortedDateTimes = availableDateTimes?.sortedBy { it.startTime }
            sortedDateTimes?.let {
                for (pos in it.indices) {
                    // Because && binds tighter than ||, the time window applies only to the
                    // grouped statuses. startTime is still read with !! for every slot reached, so
                    // a null start throws.
                    if (it[pos].startTime!!.let { startTime -> DateHelper.isDateInFuture(
                            Date(startTime)
                        ) || DateHelper.isDateWithinPastMinutes(Date(startTime), 120) }
                        && (it[pos].status  == AvailableDateTimeStatus.SESSION_IN_PROGRESS
                                || it[pos].status  == AvailableDateTimeStatus.ON_DECK
                                || it[pos].status  == AvailableDateTimeStatus.SCHEDULED
                                || it[pos].status == AvailableDateTimeStatus.ROOM_CLOSED
                                || it[pos].status == AvailableDateTimeStatus.CANCELLED
                                || it[pos].status == AvailableDateTimeStatus.ROOM_LOCKED)
                        || it[pos].status == AvailableDateTimeStatus.USER_NO_SHOW
                    ) {
                        // A ROOM_LOCKED slot is passed over unless it is last: with a locked 10:00
                        // slot and a scheduled 11:00 slot, the 11:00 slot is returned.
                        if (it[pos].status == AvailableDateTimeStatus.ROOM_LOCKED
                            && pos < sortedDateTimes.size -1) continue // go to next
                        return it[pos]
                    }
                }
            }
            return null
        }

        /**
         * A null or empty list is false, as is a list holding only slots with the selected id.
         */
        fun hasOtherThanSelectedSession(selectedSession: TimeSlot, otherSessions: List<TimeSlot>?): Boolean {
            return if (otherSessions?.isNotEmpty() == true) {
                val newSessions = ArrayList<TimeSlot>()
                otherSessions.forEach {
                    if (it.id != selectedSession.id) {
                        newSessions.add(it)
                    }
                }
                areAvailableSessionsAreInFuture(newSessions)
            } else false
        }

        /**
         * Makes no time check, and null start times are allowed here.
         */
        fun getCompletedTime(availableDateTimes: List<TimeSlot>?): TimeSlot? {
            val sortedDateTimes = availableDateTimes?.sortedBy { it.startTime }
            sortedDateTimes?.let {
                for (pos in it.indices) {
                    if (it[pos].status  == AvailableDateTimeStatus.COMPLETED
                        || it[pos].status == AvailableDateTimeStatus.MOD_DISCONNECTED
                    ) {
                        return it[pos]
                    }
                }
            }
            return null
        }

        /**
         * True at the first slot starting after now. Each slot checked needs a non-null startTime.
         */
        fun areAvailableSessionsAreInFuture(availableDateTimes: List<TimeSlot>?): Boolean {
            availableDateTimes?.let {
                for (pos in it.indices) {
                    if (DateHelper.isDateInFuture(
                            Date(it[pos].startTime!!)
                        )
                    ) {
                        return true
                    }
                }
            }
            return false
        }
    }

}
