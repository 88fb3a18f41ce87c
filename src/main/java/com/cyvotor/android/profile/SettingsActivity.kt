/*
 * Acts as the view half of a settings screen: onCreate binds the layout's widgets, routes every
 * click and switch toggle to SettingsPresenter, and then hands control to the presenter. The
 * presenter answers through the setters below, which show or hide rows, fill in labels and enable
 * logout. The getters give the presenter direct access to the four Switch widgets. The presenter's
 * onCreate must run only after every lateinit field is bound, because its callbacks write to those
 * views.
 */
package com.cyvotor.android.profile

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.SettingsPresenter
import com.cyvotor.android.profile.view.SettingsView

class SettingsActivity: BaseActivity(), SettingsView {

    val TAG = "SettingsActivity"

    /**
     * Created with the activity object itself, before onCreate, and holds this activity as its
     * view.
     */
    var mPresenter = SettingsPresenter(this)

    /**
     * All lateinit fields are assigned in onCreate; touching one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contactModeratorTextView: TextView

    lateinit var announcementLayout: RelativeLayout
    lateinit var activitiesLayout: RelativeLayout
    lateinit var logoutLayout: RelativeLayout
    lateinit var updateAccountSettingsLayout: RelativeLayout
    lateinit var switchCommunitiesLayout: RelativeLayout
    lateinit var linkedCommunitiesText: TextView
    lateinit var smsSwitch: Switch
    lateinit var emailsSwitch: Switch
    lateinit var activitiesSwitch: Switch
    lateinit var announcementsSwitch: Switch

    lateinit var updatePhoneLayout: RelativeLayout
    lateinit var smsLayout: RelativeLayout

    lateinit var versionTextView: TextView

    lateinit var additionalSettingsLayout: RelativeLayout

    lateinit var pushNotificationTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        contactModeratorTextView = findViewById(R.id.contactModeratorTextView)
        versionTextView = findViewById(R.id.versionTextView)
        additionalSettingsLayout = findViewById(R.id.additionalSettingsLayout)
        logoutLayout = findViewById(R.id.logoutLayout)
        updatePhoneLayout = findViewById(R.id.update_phone_layout)
        smsLayout = findViewById(R.id.smsLayout)
        linkedCommunitiesText = findViewById(R.id.linked_communities)
        switchCommunitiesLayout = findViewById(R.id.switchCommunitiesLayout)
        announcementsSwitch = findViewById(R.id.announcementsSwitch)
        activitiesSwitch = findViewById(R.id.activitiesSwitch)

        announcementLayout = findViewById(R.id.announcementLayout)
        activitiesLayout = findViewById(R.id.activitiesLayout)

        emailsSwitch = findViewById(R.id.emailSwitch)
        smsSwitch = findViewById(R.id.smsSwitch)
        // Each message switch reports the full pair by reading the other switch's current state.
        // For example, turning SMS on while email is checked calls onMessageSettingsChanged(true,
        // true). Android fires this listener on programmatic setChecked too, so a presenter
        // setting the switches through the getters also triggers these calls.
        smsSwitch.setOnCheckedChangeListener { _, smsOn ->
            mPresenter.onMessageSettingsChanged(smsOn, emailsSwitch.isChecked)
        }

        emailsSwitch.setOnCheckedChangeListener { _, emailsOn ->
            mPresenter.onMessageSettingsChanged(smsSwitch.isChecked, emailsOn)
        }

        // Both push listeners keep the same argument order, activities first and announcements
        // second, whichever switch changed.
        announcementsSwitch.setOnCheckedChangeListener { _, announcementsOn ->
            mPresenter.onPushSettingsChanged(activitiesSwitch.isChecked, announcementsOn)
        }

        activitiesSwitch.setOnCheckedChangeListener { _, activitiesOn ->
            mPresenter.onPushSettingsChanged(activitiesOn, announcementsSwitch.isChecked)
        }

        switchCommunitiesLayout.setOnClickListener {
            mPresenter.onManageCommunitiesClick()
        }

        findViewById<View>(R.id.contactModeratorLayout).setOnClickListener {
            mPresenter.onContactModeratorClicked()
        }

        updateAccountSettingsLayout = findViewById(R.id.updateAccountSettingsLayout)

        updateAccountSettingsLayout.setOnClickListener {
            mPresenter.onUpdateEmailClicked()
        }

        findViewById<View>(R.id.resetPasswordLayout).setOnClickListener {
            mPresenter.onResetPasswordClicked()
        }

        findViewById<View>(R.id.logoutLayout).setOnClickListener {
            mPresenter.onLogoutClicked()
        }

        findViewById<View>(R.id.additionalSettingsLayout).setOnClickListener {
            mPresenter.onAdditionalSettingsClicked()
        }

        findViewById<View>(R.id.smsLayout).setOnClickListener {
            mPresenter.onSMSSettingsClicked()
        }

        updatePhoneLayout.setOnClickListener {
            mPresenter.onUpdatePhoneClicked()
        }

        pushNotificationTitle = findViewById(R.id.pushNotificationTitle)

        // Runs last so that every view the presenter may update is already bound and wired.
        this.mPresenter.onCreate(savedInstanceState)

    }

    override fun setShowPushNotificationLayout(show: Boolean) {
        // One flag drives the section title and both push rows together.
        this.pushNotificationTitle.visibility = if (show) View.VISIBLE else View.GONE
        this.announcementLayout.visibility = if (show) View.VISIBLE else View.GONE
        this.activitiesLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * pushNotificationTitle is shared with setShowPushNotificationLayout, so here it follows the
     * push rows rather than the SMS row.
     */
    override fun setShowSMSLayout(show: Boolean) {
        smsLayout.visibility = if (show) View.VISIBLE else View.GONE
        // If this runs before setShowPushNotificationLayout, the title copies whatever visibility
        // announcementLayout has from the layout file.
        pushNotificationTitle.visibility = announcementLayout.visibility
    }

    override fun setShowEmailView(show: Boolean) {
        updateAccountSettingsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowManageCommunities(show: Boolean) {
        switchCommunitiesLayout.visibility = if (show) View.VISIBLE else View.GONE
        // The linked-communities text is hidden along with its row, so neither shows without the
        // other.
        linkedCommunitiesText.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowUpdatePhoneLayout(show: Boolean) {
        updatePhoneLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setMessagesLabel(label: String) {
        contactModeratorTextView.text = label
    }

    override fun setVersionNumber(version: String) {
        versionTextView.text = version
    }

    override fun setShowAdditionalSettingsLayout(show: Boolean) {
        additionalSettingsLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setEnableLogout(enable: Boolean) {
        // This only changes the enabled state; the row stays visible. A disabled view ignores
        // taps, so onLogoutClicked is not reached by touch.
        logoutLayout.isEnabled = enable
    }

    override fun getPresenter(): BasePresenter {
        // Returns the same instance that every listener in onCreate calls.
        return this.mPresenter
    }

    override fun getCampaignSwitch(): Switch {
        // The campaign switch is the announcements switch, which is the second argument of
        // onPushSettingsChanged.
        return announcementsSwitch
    }

    override fun getEmailSwitch(): Switch {
        return this.emailsSwitch
    }

    override fun getSMSSwitch(): Switch {
        return this.smsSwitch
    }

    override fun getNotificationsSwitch(): Switch {
        // The notifications switch is the activities switch, which is the first argument of
        // onPushSettingsChanged.
        return this.activitiesSwitch
    }

    override fun onTwitterToggleFailure() {

    }

    override fun onFacebookToggleFailure() {

    }

}
