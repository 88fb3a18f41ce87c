/*
 * Turns a raw API error message into text for the user: null gives an empty string, any message
 * containing "Required field" gives a fixed English phrase, a few exact codes map to localized
 * string resources, and any other message is returned unchanged.
 */
package com.cyvotor.android.helper

import com.cyvotor.android.FCApp
import com.cyvotor.android.library.R

class APIStringsHelper {
    companion object {
        fun apiErrorToReadable(error: String?): String {
            if (error == null) return ""

            // This substring check runs before the exact matches below, so it takes precedence
            // over them.
            if (error.contains("Required field")) return "Missing required fields"

            // The resource lookups need FCApp.getApplication() to be non-null, or the !! throws a
            // NullPointerException.
            return when (error) {
                "LOGIN_ERROR_INVALID_NAME", "PASSWORDLESS_LOGIN_INVALID_EMAIL" -> FCApp.getApplication()?.getString(R.string.login_invalid_name)!!
                "Token not found" -> FCApp.getApplication()?.getString(R.string.verify_with_sms_error)!!
                "PASSWORDLESS_LOGIN_INVALID_COMMUNITY" -> FCApp.getApplication()?.getString(R.string.login_invalid_community)!!
                "Invalid comment" -> FCApp.getApplication()?.getString(R.string.invalid_comment_error)!!
                "Invalid content" -> FCApp.getApplication()?.getString(R.string.invalid_content_error)!!
                else -> error
            }
        }
    }
}
