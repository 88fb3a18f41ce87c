/*
 * Runs the password step of multi-tenant login, wiring the password field, mask toggle,
 * forgot-password link and a help-desk panel to their presenters. LoginPresenter reads and drives
 * the field through the LoginView getters, while HelpDeskPresenter reaches the panel through
 * getLayoutView and getActivity. The screen registers on the bus in onCreate and unregisters in
 * onDestroy, so a FailedLoginEvent reaches it even while it is paused. A failed login hides the
 * progress overlay and lets the help-desk presenter react.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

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

class MultiTenantPasswordLoginAppActivity : BaseActivity(), LoginView, HelpDeskView {
  /**
   * Set in onCreate; reading any of these lateinit views before then throws
   * UninitializedPropertyAccessException.
   */
  lateinit var passwordEditText: EditText
  lateinit var progressLayout: RelativeLayout
  lateinit var passwordHintTextView: TextView
  lateinit var passwordMaskIcon: ImageView

  var helpDeskLayout: RelativeLayout? = null

  var mPresenter = LoginPresenter(this)
  var helpPresenter = HelpDeskPresenter(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_container_app_login_password)

    passwordEditText = findViewById(R.id.passwordEditText)
    progressLayout = findViewById(R.id.progressLayout)
    passwordHintTextView = findViewById(R.id.passwordHintTextView)
    passwordMaskIcon = findViewById(R.id.passwordMaskIcon)

    findViewById<View>(R.id.forgotPasswordText).setOnClickListener {
      mPresenter.onForgotPasswordClicked()
    }
    findViewById<View>(R.id.passwordMaskIcon).setOnClickListener {
      mPresenter.toggleMaskPassword()
    }

    helpDeskLayout = findViewById(R.id.helpDeskLayout)
    findViewById<View>(R.id.closeChatIcon).setOnClickListener {
      helpPresenter.onCloseChatClicked()
    }
    findViewById<View>(R.id.helpDeskLayout).setOnClickListener {
      helpPresenter.onLayoutClicked()
    }

    // The help-desk presenter is set up before the login presenter, and both run after every view
    // and click listener is in place.
    helpPresenter.onCreate()
    mPresenter.onCreate(savedInstanceState)
    // Logged on each onCreate, so a recreated activity logs the view again; nothing is logged when
    // no analytics manager is available.
    FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.PASSWORD_LOGIN_VIEW))
    BusProvider.register(this)
  }

  override fun onResume() {
    super.onResume()
    helpPresenter.onResume()
  }

  override fun onDestroy() {
    super.onDestroy()
    BusProvider.unregister(this)
  }

  override fun getPresenter(): BasePresenter {
    return mPresenter
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    mPresenter.onActivityResult(requestCode, resultCode, data)
  }

  override fun setShowProgressBar(show: Boolean) {
    progressLayout.visibility = if (show) View.VISIBLE else View.GONE
  }

  /**
   * loginEditText and passwordText both return the same password field, so the login presenter's
   * input field is the password.
   */
  override val loginEditText: EditText? get() {
    return passwordEditText
  }

  override fun setPasswordHintText(text: String) {
    passwordHintTextView.text = text
  }

  override val passwordIcon: ImageView? get() {
    return passwordMaskIcon
  }

  override val passwordText: EditText? get() {
    return passwordEditText
  }

  override fun getLayoutView(): RelativeLayout? {
    return helpDeskLayout
  }

  override fun getActivity(): AppCompatActivity {
    return this
  }

  @Subscribe
  fun onFailedLoginEvent(event: FailedLoginEvent) {
    // runOnUiThread runs the change at once if this is the UI thread and queues it otherwise.
    runOnUiThread {
      setShowProgressBar(false)
    }
    helpPresenter.onFailedLoginEvent()
  }

  override fun setEnableButton(enable: Boolean) {
  }

  override fun setUIColor(color: Int) {
  }

  override fun animateLogin() {
  }

  override val clearTextImage: ImageView? get() {
    return null
  }

  override fun onPointerCaptureChanged(hasCapture: Boolean) {
  }

  override fun setShowButtonLoading(show: Boolean) {
  }

  override fun setShowNotMember(show: Boolean) {
  }
}
