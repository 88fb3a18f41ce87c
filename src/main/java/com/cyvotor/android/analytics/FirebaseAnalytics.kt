/*
 * Sends user profile data and events to Firebase Analytics through the instance obtained from the
 * application at construction. Profile fields become lowercased user properties. Each event's
 * properties are copied into a Bundle by runtime type, and the event is then logged under a
 * capitalized form of its event name. Super properties, stop and A/B registration have empty
 * bodies here.
 */
package com.cyvotor.android.analytics

import android.app.Application
import android.os.Bundle
import com.cyvotor.android.api.model.Author
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.StringsHelper

class FirebaseAnalytics(application: Application) : Analytics {
    val TAG = "FirebaseAnalytics"
    var mFirebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics

    init {
        mFirebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(application)
    }

    override fun storeUserProfile(user: Author?, communities: List<Community>?) {
        // With a null user the id property is cleared by passing null.
        mFirebaseAnalytics.setUserProperty(EventProperty.USER_ID.lowercase(), user?.id?.toString())
        // The count and name are written only when a list is given, so a null list leaves the
        // earlier values in place.
        if (communities != null) {
            mFirebaseAnalytics.setUserProperty(EventProperty.NUMBER_OF_COMMUNITIES.lowercase(), communities.size.toString())
            // The count comes from the list size, so three communities give "3". The name is read
            // from MyPreferences, not from the list.
            mFirebaseAnalytics.setUserProperty(EventProperty.COMMUNITY_NAME.lowercase(), MyPreferences.getMultitenantCommunity())
        }
    }

    override fun setSuperProperties(eventProperties: List<EventProperty?>) {

    }

    override fun logEvent(eventDetails: EventDetails) {
        val bundle = Bundle()
        for ((key, value) in eventDetails.properties.entries) {
            // Keys are lowercased, so "SCREEN" becomes "screen". Values of types not matched
            // below, such as lists, are dropped.
            val keyName = key.lowercase()
            if (value is String) {
                bundle.putString(keyName, value)
            } else if (value is Int) {
                bundle.putInt(keyName, (value as Int?)!!)
            } else if (value is Boolean) {
                bundle.putBoolean(keyName, (value as Boolean))
            } else if (value is Float) {
                bundle.putFloat(keyName, (value as Float?)!!)
            } else if (value is Double) {
                bundle.putDouble(keyName, (value as Double?)!!)
            } else if (value is Long) {
                bundle.putLong(keyName, (value as Long?)!!)
            }
        }
        bundle.putString(com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_ID, "Id")
        // This uses eventName rather than the overridable name, and it does not send
        // formattedName, the metrics or userId.
        mFirebaseAnalytics.logEvent(StringsHelper.getCapitalizedFirstCharacterOfEachWord(eventDetails.eventName.name), bundle)
    }

    override fun stop() {

    }

    override fun registerABTest() {

    }
}
