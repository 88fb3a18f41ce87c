/*
 * Offers the user a choice of installed email apps after a sign-in link has been sent, with a
 * white action bar and an analytics event on open. A click asks the package manager which
 * activities can view a mailto URI and lists their app labels in a dialog. Picking one launches
 * that app's start screen, marks this screen RESULT_OK and finishes it. An
 * ActivityNotFoundException is swallowed, so the screen simply stays open.
 */
package com.cyvotor.android.login.presenter

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.login.view.MultiTenantAppCheckEmailView

class MultiTenantCheckEmailPresenter (view: MultiTenantAppCheckEmailView) : BasePresenter(view) {
    var mView = view

    override fun onCreateChild(savedInstance: Bundle?) {
        setShowActionBar(true)
        setActionBarColor(Color.WHITE)
        setActionBarBackButtonColor(Color.DKGRAY)
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.MAGIC_LINK_OPEN_EMAIL_VIEW))
    }

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onApiError(error: String) {
    }

    override fun onReadOnlyAccess() {
    }

    fun onEmailButtonClicked() {
            try {
                // Both lists are filled in the same loop, so the dialog index which maps a label
                // back to its package name.
                val emailClientsPackages = ArrayList<String>()
                val emailClientsClasses = ArrayList<String>()
                // Dummy mailto intent, only used to find the installed email apps
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.fromParts("mailto", "someone@example.com", null))
                val pm = mView.baseActivity.packageManager
                val resInfoList = pm.queryIntentActivities(intent, 0)
                // With no matching app nothing happens: no dialog appears and no message is shown.
                if (!resInfoList.isEmpty()) {
                    for (resolveInfo in resInfoList) {
                        val activity = resolveInfo.activityInfo
                        val applicationInfo = pm.getApplicationInfo(activity.packageName,
                                PackageManager.GET_META_DATA)
                        val appName = pm.getApplicationLabel(applicationInfo).toString()

                        emailClientsPackages.add(activity.packageName)
                        emailClientsClasses.add(appName)
                    }

                    val builder = AlertDialog.Builder(mView.baseActivity)
                    builder.setTitle("Select email client")
                    builder.setItems(emailClientsClasses.toTypedArray()) { _, which ->
                        val launchIntent = pm.getLaunchIntentForPackage(emailClientsPackages[which])
                                ?: return@setItems
                        mView.baseActivity.startActivity(launchIntent)
                        // RESULT_OK lets a caller that started this screen for a result finish as
                        // well, as MultiTenantEmailPresenter.onActivityResult does.
                        mView.baseActivity.setResult(Activity.RESULT_OK)
                        mView.baseActivity.finish()
                    }
                    builder.create().show()
                }
            } catch (ignored: ActivityNotFoundException) {
            }
    }
}
