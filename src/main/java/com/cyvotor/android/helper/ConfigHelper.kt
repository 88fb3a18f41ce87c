/*
 * Reads build-time configuration values by field name from the app's generated BuildConfig class
 * through reflection, and exposes them as string properties. Nothing is cached, since every getter
 * calls getBuildConfigValue again. baseUrl checks MyPreferences first, so a stored dynamic URL
 * overrides the build value, while preLoginUrl always uses the build value. The dynamic token and
 * logo helpers fill build-time format templates with an id, and the logo helper also uses the host
 * of the current baseUrl.
 */
package com.cyvotor.android.helper

import android.util.Log
import com.cyvotor.android.FCApp
import java.net.URI

class ConfigHelper {
    companion object {
        const val API_URL_CONFIG_KEY = "API_URL"
        private const val DYNAMIC_API = "DYNAMIC_API"
        private const val DYNAMIC_LOGO = "DYNAMIC_LOGO"
        private const val MIX_PANEL_TOKEN_CONFIG_KEY = "MIX_PANEL_TOKEN"
        private const val QUALEVIO_PACKAGE = "QUALEVIO_PACKAGE"
        private const val APPDYNAMICS_KEY = "APPDYNAMICS_KEY"
        private const val GOOGLE_PROJECT_NUMBER_CONFIG_KEY = "GOOGLE_PROJECT_NUMBER"
        var TAG = "ConfigHelper"


        // Function to return the value of a configuration
        private fun getBuildConfigValue(fieldName: String): Any? {
            var fieldValue: Any? = null
            try {

                // With no application, the safe call yields null and the class name becomes
                // "null.BuildConfig", so the lookup fails and is caught below.
                val cls = Class.forName(FCApp.getApplication()?.packageName + ".BuildConfig")
                val field = cls.getField(fieldName)
                // The null receiver works because BuildConfig fields are static.
                fieldValue = field.get(null)


                Logger.i(TAG, "fieldValue: " + fieldValue)

            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

            // Null after any of the three caught failures; the string getters then turn it into
            // the text "null".
            return fieldValue
        }


        val baseUrl: String
            get() {
                val dynamicUrl = MyPreferences.getDynamicUrl()
                if (dynamicUrl != null) {
                    return dynamicUrl
                }
                return getBuildConfigValue(API_URL_CONFIG_KEY).toString()
            }

        val preLoginUrl: String
            get() = getBuildConfigValue(API_URL_CONFIG_KEY).toString()

        // Getter-style access from Kotlin callers
        @JvmName("baseUrlOf") fun getBaseUrl() = baseUrl
        @JvmName("preLoginUrlOf") fun getPreLoginUrl() = preLoginUrl
        @JvmName("mixPanelTokenOf") fun getMixPanelToken() = mixPanelToken

        fun getDynamicURLToken(id: String): String {
            return java.lang.String.format(getBuildConfigValue(DYNAMIC_API).toString(), id)
        }
        fun getDynamicLogoUrl(id: String): String {
            // URI throws URISyntaxException to the caller if baseUrl is malformed; a dynamic URL
            // from preferences also changes the host used here.
            val host = URI(baseUrl).host
            return java.lang.String.format(getBuildConfigValue(DYNAMIC_LOGO).toString(),host,id)
        }

        val mixPanelToken: String
            get() = {
                val mixpanelToken = getBuildConfigValue(MIX_PANEL_TOKEN_CONFIG_KEY).toString()

                Log.e(TAG, "mixpanelToken = $mixpanelToken")

                mixpanelToken
            }.invoke()

        val qualeVioPackage: String
            get() = getBuildConfigValue(QUALEVIO_PACKAGE).toString()

        val appDynamicsKey: String
            get() = getBuildConfigValue(APPDYNAMICS_KEY).toString()

        val googleProject: String
            get() = getBuildConfigValue(GOOGLE_PROJECT_NUMBER_CONFIG_KEY).toString()
    }
}
