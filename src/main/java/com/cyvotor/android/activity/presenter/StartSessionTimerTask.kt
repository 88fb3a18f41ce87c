/*
 * A TimerTask that moves all of its work to the main thread and picks one presenter state for the
 * session's holder from the session's status and start time. A completed status takes priority
 * over all timing checks.
 */
package com.cyvotor.android.activity.presenter

import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.api.model.AvailableDateTimeStatus
import com.cyvotor.android.api.model.DescriptionBlockType
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MainLooper
import java.util.Date
import java.util.TimerTask

internal class StartSessionTimerTask(
    private val selectedSession: TimeSlot,
    private val presenter: DescriptionBlocksAdapterPresenter,
    private val holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder,
    private val availableSessions: List<TimeSlot>?
) : TimerTask() {
    override fun run() {
        MainLooper.runOnMainThread {
            if (selectedSession.status == AvailableDateTimeStatus.COMPLETED) {
                presenter.onSessionCompleted(holder, selectedSession)
            } else {
                // The 60-minute window decides whether the session is still too far ahead. Event
                // blocks inside this window get the join view with a timer.
                val isSessionWithinMinutes = DateHelper.isDateWithinNextMinutes(Date(selectedSession.startTime!!), 60)
                Logger.i(presenter.TAG, "isSessionWithinMinutes: $isSessionWithinMinutes")
                // If the session has no duration, 30 minutes is used both for the past-start check
                // and for the end time.
                val sessionDurationInMinutes = if (selectedSession.duration != null) selectedSession.duration!! else 30
                // For example, a start 90 minutes ahead fails the window but is in the future, so
                // the session is shown as not yet begun.
                if (!isSessionWithinMinutes && DateHelper.isDateInFuture(Date(selectedSession.startTime!!))) {
                    presenter.onConfirmedSessionTimerHasNotBegun(holder, selectedSession)
                } else {
                    if (holder.block?.type == DescriptionBlockType.EVENT && isSessionWithinMinutes) {
                        presenter.showJoinWithSessionTimer(holder, selectedSession)
                    } else {
                        //Check duration has passed
                        if (DateHelper.isDateWithinPastMinutes(Date(selectedSession.startTime!!), sessionDurationInMinutes.toInt())) {
                            presenter.onConfirmedSessionTimerIsOver(holder, selectedSession, availableSessions)
                        } else {
                            // The end time is the start plus the duration, in milliseconds. If it
                            // is still ahead, the session counts as begun; otherwise it counts as
                            // passed.
                            val sessionDurationPlusStartTime = selectedSession.startTime!! + DateHelper.convertMinutesToMilliseconds(sessionDurationInMinutes)
                            //Check before the duration has passed
                            if (DateHelper.isDateInFuture(Date(sessionDurationPlusStartTime))) {
                                presenter.onConfirmedSessionTimerHasBegun(holder, selectedSession)
                            } else {
                                presenter.onSessionPassed(holder)
                            }
                        }
                    }
                }
            }
        }
    }
}
