/*
 * Groups version settings for the Android and iOS apps.
 */
package com.cyvotor.android.api.model

class Apps {
    var android: AppVersion? = null
    var ios: AppVersion? = null
}
