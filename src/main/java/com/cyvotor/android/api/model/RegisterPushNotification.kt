/*
 * Request body that registers a push token with its time zone; the type is always GCM unless it is
 * reassigned.
 */
package com.cyvotor.android.api.model

import com.cyvotor.android.helper.Logger
import com.google.gson.GsonBuilder

class RegisterPushNotification(token: String, timeZone: String) {
    var type:String = "GCM"
    var timeZone: String? = timeZone
    var token: String? = token

    /**
     * Gson serializes all three fields. Each call logs the JSON before returning it, so logging or
     * string templates also write a log line.
     */
    override fun toString(): String {
        val json = GsonBuilder().create().toJson(this)
        Logger.i("RegisterPushNotification", json)
        return json
    }
}
