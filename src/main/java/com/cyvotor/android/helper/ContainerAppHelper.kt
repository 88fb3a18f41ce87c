/*
 * Resolves per-community launcher icons from drawable resources and switches which launcher
 * component is enabled, using the id carried in SwitchIconHolder.
 */
package com.cyvotor.android.helper

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.cyvotor.android.FCApp

class ContainerAppHelper {
    companion object {

        fun getIconFromCommunityId(id: String?, context: Context): Int? {
            return try {
                val iconName = "icon_" + (id)
                // Looks up a drawable named "icon_" plus the id, e.g. id "7" gives "icon_7", and a
                // null id gives "icon_null"; getIdentifier returns 0 when nothing matches, which
                // maps to null.
                val resId = context.resources.getIdentifier(iconName, "drawable", context.packageName)
                if (resId != 0) {
                    resId
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }


        fun setAppIconLauncher( communityToBrandTo : SwitchIconHolder){
            // Disables the fixed default component first, then enables the component named by the
            // package plus "_" and the holder's id; DONT_KILL_APP keeps the process running.
            FCApp.getApplication()?.packageManager?.setComponentEnabledSetting(
                ComponentName("com.qualevio.multitenant", "com.qualevio.multitenant.SimpleApp_FCCommunity"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

            FCApp.getApplication()?.packageManager?.setComponentEnabledSetting(
                ComponentName("com.qualevio.multitenant", "com.qualevio.multitenant_"+communityToBrandTo.id),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        }
    }

    data class SwitchIconHolder(
        var id: String? = null,
        var name: String? = null,
        var appIconRes: Int? = null
    )
}
