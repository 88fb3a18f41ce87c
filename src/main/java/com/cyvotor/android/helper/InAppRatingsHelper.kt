/*
 * Decides whether to ask the user for app feedback, and shows a yes/no dialog after a delay.
 * shouldShowAppRateDialog reads persisted state from MyPreferences. showRateAppDialogIfNeeded
 * waits 1500 ms, re-checks, records the attempt and then shows the dialog. Each answer opens a
 * follow-up dialog and logs an analytics event tagged "Yes" or "No".
 */
package com.cyvotor.android.helper

import android.app.Activity
import android.os.Handler

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.library.R

import java.util.Date

class InAppRatingsHelper {
    companion object {

        /**
         * With a limit of 3, showings 0, 1 and 2 still allow a prompt.
         */
        val MAX_NUMBER_OF_ATTEMPTS_TO_SHOW_RATE_DIALOG = 3

        fun shouldShowAppRateDialog(): Boolean {
            MyPreferences.lastTimeShownAppFeedbackDialog
            val numberOfShowingAppFeedbackDialog = MyPreferences.numberOfShowingAppFeedbackDialog
            val hashShownRateAppDialog = MyPreferences.hashShownRateAppDialog
            // All three must hold: multi-tenant mode, fewer than three showings, and the rate flag
            // unset.
            return MyPreferences.isMultiTenant && numberOfShowingAppFeedbackDialog < MAX_NUMBER_OF_ATTEMPTS_TO_SHOW_RATE_DIALOG && !hashShownRateAppDialog
        }

        fun showRateAppDialogIfNeeded(activity: Activity?) {
            if (activity == null) {
                return
            }

            // Handler() binds to the calling thread's looper, so the caller's thread needs one;
            // the re-check runs after the delay because the activity may be gone by then.
            Handler().postDelayed({
                if (activity is BaseActivity && shouldShowAppRateDialog() && !activity.baseActivity.isDestroyed) {
                    // Time and count are saved before showing, so a dismissal without an answer
                    // still uses an attempt.
                    MyPreferences.saveLastTimeShownAppFeedbackDialog(Date())
                    MyPreferences.incrementNumberOfShowingAppFeedbackDialog()
                    activity.showAlertDialogWithTwoOptions(activity.getString(R.string.app_feedback_message),
                            activity.getString(R.string.yes),
                            activity.getString(R.string.no),
                            { _, _ ->
                                activity.showInAppRateDialog()
                                FCApp.analyticsManager?.logEvent(EventDetails(EventName.ANSWERED_APP_REVIEW_DIALOG)
                                        .withProperties(EventProperty.getReviewPromptProperties("Yes")))
                            },
                            { _, _ ->
                                activity.showNegativeFeedbackDialog()
                                FCApp.analyticsManager?.logEvent(EventDetails(EventName.ANSWERED_APP_REVIEW_DIALOG)
                                        .withProperties(EventProperty.getReviewPromptProperties("No")))
                            })
                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.SHOWED_APP_REVIEW_DIALOG))
                }
            }, 1500)
        }
    }
}
