/*
 * Shows a single SMS notification switch and forwards each toggle to
 * SMSNotificationSettingsPresenter, which reaches the switch back through notificationsSwitch.
 */
package com.cyvotor.android.profile

import android.os.Bundle
import android.widget.Switch
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.SMSNotificationSettingsPresenter
import com.cyvotor.android.profile.view.SMSNotificationSettingsView

class SMSNotificationSettingsActivity : BaseActivity(), SMSNotificationSettingsView {
    lateinit var activitiesSwitch:Switch

    var mPresenter = SMSNotificationSettingsPresenter(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_notifications_settings)

        activitiesSwitch = findViewById(R.id.activitiesSwitch)

        val activity = this

        // Only the new state is passed, for example false when the switch is turned off, and the
        // presenter method keeps its push-settings name.
        activitiesSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            activity.mPresenter.onPushSettingsChanged(isChecked)
        }

        // Called after the listener is attached, so any setChecked the presenter makes here also
        // reaches onPushSettingsChanged.
        mPresenter.onCreate(savedInstanceState)
    }

    override fun getPresenter(): BasePresenter = mPresenter

    override val notificationsSwitch: Switch get() = activitiesSwitch

}
