/*
 * Runs the username step of multi-tenant login and carries the same help-desk wiring as the
 * password screen. Each edit of the username field is reported to LoginPresenter, which also
 * reaches the field and the clear icon through the LoginView getters. The password members return
 * null since this screen has no password field. Bus registration spans onCreate to onDestroy, and
 * a FailedLoginEvent goes to the help-desk presenter only while the activity is in the foreground.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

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

class MultiTenantUsernameLoginAppActivity : BaseActivity(), LoginView, HelpDeskView {
  /**
   * These views stay null until onCreate assigns them, so every use is null-checked with ?.
   */
  var usernameEditText: EditText? = null
  var progressLayout: RelativeLayout? = null
  var clearTextIcon: ImageView? = null
  var helpDeskLayout: RelativeLayout? = null

  var mPresenter = LoginPresenter(this)
  var helpPresenter = HelpDeskPresenter(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_container_app_login_username)

    usernameEditText = findViewById(R.id.usernameEditText)
    progressLayout =  findViewById(R.id.progressLayout)
    // afterTextChanged fires once per edit with the whole current text, so the presenter receives
    // the full value, not just the changed part.
    usernameEditText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

      override fun afterTextChanged(editable: Editable?) {
        this@MultiTenantUsernameLoginAppActivity.mPresenter.onLoginTextChanged(editable.toString())
      }
    })

    clearTextIcon = findViewById(R.id.clearTextIcon)
    clearTextIcon?.setOnClickListener {
      // Clicks go to the presenter; the icon itself is also handed to it through clearTextImage.
      this@MultiTenantUsernameLoginAppActivity.mPresenter.onClearTextClick()
    }

    helpDeskLayout = findViewById(R.id.helpDeskLayout)
    findViewById<View>(R.id.closeChatIcon).setOnClickListener {
      helpPresenter.onCloseChatClicked()
    }
    findViewById<View>(R.id.helpDeskLayout).setOnClickListener {
      helpPresenter.onLayoutClicked()
    }

    // Presenters are started only after every view and listener is set up, help desk first.
    helpPresenter.onCreate()
    mPresenter.onCreate(savedInstanceState)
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

  /**
   * Null before onCreate runs.
   */
  override val clearTextImage: ImageView? get() {
    return clearTextIcon
  }

  override fun getPresenter(): BasePresenter {
    return mPresenter
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    mPresenter.onActivityResult(requestCode, resultCode, data)
  }

  override fun setShowProgressBar(show: Boolean) {
    progressLayout?.visibility = if (show) View.VISIBLE else View.GONE
  }

  override val loginEditText: EditText? get() {
    return usernameEditText
  }

  override fun getLayoutView(): RelativeLayout? {
    return helpDeskLayout
  }

  override fun getActivity(): AppCompatActivity {
    return this
  }

  @Subscribe
  fun onFailedLoginEvent(event: FailedLoginEvent) {
    // isInForeground comes from BaseActivity; while it is false the event is dropped, and unlike
    // the password screen no progress overlay is hidden here.
    if (isInForeground) {
      helpPresenter.onFailedLoginEvent()
    }
  }

  override fun setEnableButton(enable: Boolean) {
  }

  override fun setUIColor(color: Int) {
  }

  override fun animateLogin() {
  }

  override fun setPasswordHintText(text: String) {
  }

  override val passwordIcon: ImageView? get() {
    return null
  }

  override val passwordText: EditText? get() {
    return null
  }

  override fun onPointerCaptureChanged(hasCapture: Boolean) {
  }

  override fun setShowButtonLoading(show: Boolean) {
  }

  override fun setShowNotMember(show: Boolean) {
  }
}
