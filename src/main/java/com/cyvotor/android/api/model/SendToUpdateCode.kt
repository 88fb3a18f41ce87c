/*
 * Channels an update code can be sent to: email or mobile.
 */
package com.cyvotor.android.api.model

enum class SendToUpdateCode {
    EMAIL, MOBILE
}
