/*
 * Holds per-platform app settings under the apps field.
 */
package com.cyvotor.android.api.model

class AppConfig {

    var apps: Apps? = null
}
