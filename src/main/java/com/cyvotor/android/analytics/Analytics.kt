/*
 * Declares the operations an analytics backend implements: user profile storage, session-wide
 * properties, event logging, shutdown and A/B test registration.
 */
package com.cyvotor.android.analytics

import com.cyvotor.android.api.model.Author
import com.cyvotor.android.api.model.Community

interface Analytics {

    fun storeUserProfile(user: Author?, communities: List<Community>? = null)

    fun setSuperProperties(eventProperties: List<EventProperty?>)

    fun logEvent(eventDetails: EventDetails)

    fun stop()

    fun registerABTest()
}
