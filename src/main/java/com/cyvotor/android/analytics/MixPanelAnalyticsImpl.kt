/*
 * Sends the app's analytics calls to one Mixpanel client, created per instance from the
 * application and the configured token. storeUserProfile ties the user id to the device's current
 * Mixpanel id and records people properties. setSuperProperties registers values that go with
 * every later event. logEvent builds a JSON payload from an event's metrics and properties and
 * tracks it. Property keys go through a helper that lowercases them and puts a literal "$" in
 * front. stop flushes queued data.
 */
package com.cyvotor.android.analytics

import android.app.Application
import com.cyvotor.android.api.model.Author
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.StringsHelper
import com.cyvotor.android.helper.notNullOrEmpty
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONArray
import org.json.JSONObject

class MixPanelAnalyticsImpl(application: Application) : Analytics {
    var mixpanelApi: MixpanelAPI = MixpanelAPI.getInstance(application, ConfigHelper.getMixPanelToken())
    val TAG = "Analytics"

    override fun storeUserProfile(user: Author?, communities: List<Community>?) {
        if (user == null) {
            Logger.i(TAG, "storeUserProfile user is null")
            return
        }

        Logger.i("storeUserProfile. userId:%s", user.id.toString())
        // alias has to run before identify, because identify changes distinctId; this order links
        // the id used before login to the user id.
        mixpanelApi.alias(user.id.toString(), mixpanelApi.distinctId)
        mixpanelApi.identify(user.id.toString())
        mixpanelApi.people.identify(user.id.toString())
        mixpanelApi.people.set(getMixpanelFormattedPropertyName(EventProperty.USER_ID), user.id)
        // With a null list, only the user id property is set.
        if (communities != null) {
            mixpanelApi.people.set(getMixpanelFormattedPropertyName(EventProperty.NUMBER_OF_COMMUNITIES), communities.size)
            mixpanelApi.people.set(getMixpanelFormattedPropertyName(EventProperty.COMMUNITY_NAME), MyPreferences.multitenantCommunity)
            // Community names are sent as a JSON array, in the list's order.
            mixpanelApi.people.set(getMixpanelFormattedPropertyName(EventProperty.COMMUNITIES), JSONArray(communities.map { it.name }))
        }
    }

    /**
     * The "$" is not followed by an identifier, so Kotlin keeps it as a literal; for example
     * "User_Id" becomes "$user_id".
     */
    private fun getMixpanelFormattedPropertyName(propertyName: String): String = "$%s".format(propertyName.toLowerCase())

    override fun setSuperProperties(eventProperties: List<EventProperty?>) {
        // Null entries are dropped, and each property is registered in its own JSONObject.
        eventProperties.filterNotNull().forEach { property ->
            val obj = JSONObject()
            obj.put(getMixpanelFormattedPropertyName(property.key), property.value)
            mixpanelApi.registerSuperProperties(obj)
        }
    }

    override fun logEvent(eventDetails: EventDetails) {
        try {
            Logger.i(TAG, String.format("logEvent event: %s", eventDetails))
            val eventData = JSONObject()

            // Metrics with a null or empty name are skipped, and every value is stored as a
            // string, so a null value is sent as "null".
            eventDetails.eventMetricsList.filterNot { it.name.isNullOrEmpty() }.forEach {
                eventData.put(it.name, "${it.value}")
            }

            eventDetails.properties.forEach { (key, value) ->
                key.notNullOrEmpty {
                    // skip null values and the literal string "null"
                    if ((value !is String && value != null) || (value is String && value.toString() != "null")) {
                        eventData.put(getMixpanelFormattedPropertyName(key), value)
                    }
                }
            }

            // The raw name is used unless formattedName is set; in that case eventName is
            // converted with the first letter of each word capitalized.
            var eventName = eventDetails.name
            if (eventDetails.formattedName) {
                eventName = StringsHelper.getCapitalizedFirstCharacterOfEachWord(eventDetails.eventName.toString())
            }

            mixpanelApi.track(eventName, eventData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun stop() {
        // Sends events that are still queued instead of waiting for the next automatic upload.
        mixpanelApi.flush()
    }

    override fun registerABTest() =
            mixpanelApi.people.addOnMixpanelTweaksUpdatedListener {
                mixpanelApi.people.joinExperimentIfAvailable()
            }
}
