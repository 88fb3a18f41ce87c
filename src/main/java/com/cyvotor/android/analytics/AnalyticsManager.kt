/*
 * Forwards each Analytics call to a list of backends and logs event names and property counts
 * before forwarding. Construction fills the list with a MixPanelAnalyticsImpl built from the
 * application, then forwards registerABTest once. Callers hold this single object rather than each
 * backend.
 */
package com.cyvotor.android.analytics

import android.app.Application
import com.cyvotor.android.api.model.Author
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.helper.Logger

class AnalyticsManager(application: Application) : Analytics {
    var TAG = "AnalyticsManager"
    /**
     * Backends receive each call in list order, and one that throws stops the rest of the list for
     * that call.
     */
    var analytics: ArrayList<Analytics> = ArrayList()

    init {
        analytics = ArrayList()
        analytics.add(MixPanelAnalyticsImpl(application))
        // This runs after the add, so the new backend receives the A/B registration during
        // construction.
        registerABTest()
    }

    override fun storeUserProfile(user: Author?, communities: List<Community>?) {
        for (analytic in analytics) {
            analytic.storeUserProfile(user, communities)
        }
    }

    override fun setSuperProperties(eventProperties: List<EventProperty?>) {
        Logger.i(TAG, String.format("setSuperProperties: %s", eventProperties.size))
        for (analytic in analytics) {
            analytic.setSuperProperties(eventProperties)
        }
    }

    override fun logEvent(eventDetails: EventDetails) {
        Logger.i(TAG, String.format("logEvent: %s", eventDetails.eventName))
        for (analytic in analytics) {
            analytic.logEvent(eventDetails)
        }
    }

    override fun stop() {
        for (analytic in analytics) {
            analytic.stop()
        }
    }

    override fun registerABTest() {
        for (analytic in analytics) {
            analytic.registerABTest()
        }
    }

}
