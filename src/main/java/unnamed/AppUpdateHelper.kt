/*
 * Fetches the remote app configuration, compares the running version name with the Android minimum
 * it reports, and shows a blocking update dialog when that comparison returns 2. checkForUpdates
 * returns true only in that case; every other path, including a thrown exception, yields false.
 * showUpdateAppDialog checks the alertDialog field so that repeated checks do not stack dialogs.
 */
package unnamed

import android.app.AlertDialog
import android.util.Log
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.helper.AppHelper
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.RxUtils
import com.cyvotor.android.library.R

class AppUpdateHelper(private val activity: BaseActivity) {

    /**
     * Holds the last dialog shown, kept only so that a visible one is not shown again.
     */
    private var alertDialog: AlertDialog? = null

    fun checkForUpdates(): Boolean {
        return try {
            val appConfigService = QualeVioApi.getQualeVioEndpoints(
                ConfigHelper.preLoginUrl,
                false,
            ).getAppConfig()
            val response = RxUtils.executeBlockingSafely(
                appConfigService,
                tag = "AppUpdateHelper"
            )
            if (response != null) {
                val android = response.data?.apps?.android
                if (android?.minimum != null) {
                    if (FCApp.versionName == null) {
                        return false
                    }
                    // Only a versionCompare result of 2 makes the result true and opens the
                    // dialog; any other number returns false.
                    val appCompare = AppHelper.versionCompare(FCApp.versionName!!, android.minimum!!)
                    (appCompare == 2).also { if (it) showUpdateAppDialog() }
                } else {
                    false
                }
            } else {
                false
            }
        } catch (error: Exception) {
            Log.e("AppUpdateHelper", "Failed to check for updates", error)
            false
        }
    }

    private fun showUpdateAppDialog() {
        // Returns early while the previous dialog is still on screen.
        if (alertDialog?.isShowing == true) return
        alertDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
            .setTitle(activity.getString(R.string.update_app_title))
            .setCancelable(false)
            .setMessage(activity.getString(R.string.update_app))
            .setPositiveButton(activity.getString(R.string.go_to_app_store)) { _, _ ->
                AppHelper.openGooglePlay(activity)
            }
            .show()
    }
}
