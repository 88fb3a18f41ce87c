/*
 * Holds the minimum app version as a string, null until set.
 */
package com.cyvotor.android.api.model

class AppVersion {

    var minimum: String? = null
}
