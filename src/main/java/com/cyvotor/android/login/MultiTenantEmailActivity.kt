/*
 * Hosts the email entry step of login, splitting the work between LoginPresenter for the login
 * flow and HelpDeskPresenter for the help desk panel. onCreate finds the views before either
 * presenter's onCreate, because the presenters read them back through loginEditText and
 * getLayoutView. The activity joins the Otto bus in onResume and leaves it in onDestroy, passing
 * each FailedLoginEvent to the help desk presenter. Of the LoginView members, only the email
 * field, the progress layout and the activity are backed here; the rest are empty or return null.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.FailedLoginEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.library.R
import com.cyvotor.android.login.presenter.HelpDeskPresenter
import com.cyvotor.android.login.presenter.LoginPresenter
import com.cyvotor.android.login.view.HelpDeskView
import com.cyvotor.android.login.view.LoginView
import com.squareup.otto.Subscribe

class MultiTenantEmailActivity : BaseActivity(), LoginView, HelpDeskView {

    override fun getPresenter(): BasePresenter? = mPresenter

    /**
     * Built during construction with this view, before onCreate has found any views, so the
     * presenter must not read them until its own onCreate.
     */
    var mPresenter: LoginPresenter = LoginPresenter(this)

    var helpPresenter: HelpDeskPresenter = HelpDeskPresenter(this)

    var emailEditText: EditText? = null

    var progressLayout: RelativeLayout? = null

    var helpDeskLayout: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_email_login)
        findViewById<View>(R.id.loginWithEmailLinkText).setOnClickListener {
            mPresenter.onBackClicked()
        }

        emailEditText = findViewById(R.id.emailEditText)
        progressLayout = findViewById(R.id.progressLayout)
        helpDeskLayout = findViewById(R.id.helpDeskLayout)

        findViewById<View>(R.id.closeChatIcon).setOnClickListener {
            helpPresenter.onCloseChatClicked()
        }

        findViewById<View>(R.id.helpDeskLayout).setOnClickListener {
            helpPresenter.onLayoutClicked()
        }

        helpPresenter.onCreate()
        mPresenter.onCreate(savedInstanceState)

        FCApp.analyticsManager?.logEvent(
            EventDetails(EventName.MAGIC_LINK_EMAIL_VIEW)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of activities started for login go to the login presenter after the base
        // handling.
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        helpPresenter.onResume()
        // While registered, a posted FailedLoginEvent reaches onFailedLoginEvent below.
        BusProvider.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    override val loginEditText: EditText? get() {
        return emailEditText
    }

    override fun getLayoutView(): RelativeLayout? {
        return helpDeskLayout
    }

    /**
     * Otto calls this for each FailedLoginEvent posted on the bus, so the help desk presenter can
     * react to a failed attempt.
     */
    @Subscribe
    fun onFailedLoginEvent(event: FailedLoginEvent) {
        helpPresenter.onFailedLoginEvent()
    }

    override fun setShowProgressBar(show: Boolean) {
        // GONE, not INVISIBLE, so the hidden layout takes no space.
        progressLayout?.visibility = if(show) View.VISIBLE else View.GONE
    }

    /**
     * This and the other empty LoginView callbacks below leave the screen unchanged when the
     * presenter calls them.
     */
    override fun setShowButtonLoading(show: Boolean) {

    }

    override fun setShowNotMember(show: Boolean) {

    }

    override fun animateLogin() {

    }

    override fun getActivity(): AppCompatActivity {
        return this
    }

    override fun setUIColor(color: Int) {

    }

    override fun setEnableButton(enable: Boolean) {

    }

    /**
     * There is no password field on this screen, so the presenter receives null here and for the
     * two icons below.
     */
    override val passwordText: EditText? get() {
        return null
    }

    override val passwordIcon: ImageView? get() {
        return null
    }

    override val clearTextImage: ImageView? get() {
        return null
    }

    override fun setPasswordHintText(text: String) {
    }
}
