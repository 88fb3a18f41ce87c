/*
 * Shows two push-notification switches and passes every toggle to
 * PushNotificationSettingsPresenter along with the other switch's state, so the presenter always
 * gets the full pair. The presenter reaches the switches back through campaignSwitch and
 * notificationsSwitch.
 */
package com.cyvotor.android.profile

import android.os.Bundle
import android.widget.Switch
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.PushNotificationSettingsPresenter
import com.cyvotor.android.profile.view.PushNotificationSettingsView

class PushNotificationSettingsActivity : BaseActivity(), PushNotificationSettingsView {
    lateinit var activitiesSwitch: Switch
    lateinit var announcementsSwitch: Switch

    var mPresenter = PushNotificationSettingsPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_notifications_settings)

        announcementsSwitch = findViewById(R.id.announcementsSwitch)
        activitiesSwitch = findViewById(R.id.activitiesSwitch)

        val activity = this

        // Each listener reads the other switch at toggle time, so turning activities on while
        // announcements is off sends (true, false).
        activitiesSwitch.setOnCheckedChangeListener { _, isChecked ->
            activity.mPresenter.onPushSettingsChanged(isChecked, announcementsSwitch.isChecked)
        }

        announcementsSwitch.setOnCheckedChangeListener { _, isChecked ->
            activity.mPresenter.onPushSettingsChanged(activitiesSwitch.isChecked, isChecked)
        }

        // Runs after both listeners are attached, so any setChecked the presenter makes here also
        // fires onPushSettingsChanged.
        mPresenter.onCreate(savedInstanceState)
    }

    override fun getPresenter(): BasePresenter = mPresenter

    /**
     * The view's campaign switch is the announcements switch, and its notifications switch is the
     * activities switch.
     */
    override val campaignSwitch: Switch get() = announcementsSwitch

    override val notificationsSwitch: Switch get() = activitiesSwitch
}
