/*
 * Runs on a Timer thread, asks the API whether the selected video session is ready, and sends the
 * answer to one of three presenter views for the holder. The list of available sessions is passed
 * through only to the full-session view.
 */
package com.cyvotor.android.activity.presenter

import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.AvailableDateTimeStatus
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.MainLooper
import java.util.TimerTask

internal class CheckSessionStatusTask(
    private val selectedSession: TimeSlot,
    private val presenter: DescriptionBlocksAdapterPresenter,
    private val holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder,
    private val availableSessions: List<TimeSlot>
) : TimerTask() {

    override fun run() {
        // Errors are only printed, and nothing is retried or shown.
        QualeVioApi.runAnyResponse { QualeVioApi.endpoints.isVideoSessionReady(selectedSession.id.toString()) }
            .subscribe({ videoSessionReady ->
                if ((selectedSession.status == AvailableDateTimeStatus.ROOM_LOCKED ||
                    selectedSession.status == AvailableDateTimeStatus.ROOM_CLOSED ||
                    videoSessionReady?.errorType == "SessionFull" || videoSessionReady?.errorType == "SessionLocked") &&
                    videoSessionReady != null
                ) {
                    // This branch needs a non-null response, plus either a locked or closed slot
                    // status or a SessionFull or SessionLocked error type.
                    presenter.showFullSessionLayout(holder, selectedSession, availableSessions, videoSessionReady)
                } else if(videoSessionReady?.errorDescription != null) {
                    // This branch is reached only when the full-session test fails and the
                    // response carries an error description.
                    presenter.showFocusGroupErrorMessage(holder, videoSessionReady)

                } else if (videoSessionReady?.isReady!!) {
                    // Only the ready view is posted to the main thread. A response that is not
                    // ready and has no error description changes nothing.
                    MainLooper.runOnMainThread { presenter.showReadySessionLayout(holder, selectedSession) }
                }
            }) { error -> error.printStackTrace() }
    }
}
