/*
 * Carries error details as a raw JSON object, which stays null until set.
 */
package com.cyvotor.android.api.model

import org.json.JSONObject

class Error {
    var errors: JSONObject? = null
}
