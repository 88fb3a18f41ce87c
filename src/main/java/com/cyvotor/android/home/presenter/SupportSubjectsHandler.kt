/*
 * Reacts to a support-subjects response by sending one support message about a dismissed login
 * survey. It takes the first subject returned and builds a body with br tags holding the given
 * reason, the community, the app version and the OS. It sends this body through QualeVioApi.run
 * with SupportMessageRequest. A successful response goes to SupportMessageResponseLogger, and an
 * error has its stack trace printed; nothing is sent when the response has no data or an empty
 * subject list.
 */
package com.cyvotor.android.home.presenter

import android.util.Log
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.SupportSubjects
import com.cyvotor.android.helper.MyPreferences

/**
 * message is the dismissal reason inserted into the body.
 */
internal class SupportSubjectsHandler(private val message: String) : (ApiResponse<SupportSubjects>) -> Unit {
    override fun invoke(response: ApiResponse<SupportSubjects>) {
        val messages = response.data?.subjects
        Log.i("Rewards", "messages: $messages")
        // Null data and an empty list both end here with no request made.
        if (messages != null && messages.any()) {
            // Only the first subject is used; for subjects ["A", "B"], the message goes out under
            // "A".
            val subject = messages.get(0)
            // The reason text is inserted exactly as given, between the fixed labels and br tags.
            val preMessage = "Login Survey Issue: <br />" +
                    "Reason for dismissing: $message<br />" +
                    "Community: ${MyPreferences.multitenantCommunity}<br />" +
                    "App Version: ${FCApp.versionName}<br />" +
                    "OS: Android<br/>"
            val request = SupportMessageRequest(subject, preMessage)
            // Errors are printed here and never reach the caller of invoke.
            QualeVioApi.run(request).subscribe({
                SupportMessageResponseLogger(it)
            }, {
                it.printStackTrace()
            })
        }
    }
}
