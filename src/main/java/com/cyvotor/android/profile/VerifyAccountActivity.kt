/*
 * Runs an account verification screen where the user chooses SMS or email delivery and then enters
 * the code received. The screen is full screen with no title bar; it binds its widgets, wires each
 * click straight to a matching VerifyAccountPresenter handler, and only then starts the presenter.
 * The presenter decides what is shown through the visibility setters and button labels, and reads
 * the typed code back through code. The input field and resend button are also exposed, so the
 * presenter can work on them directly.
 */
package com.cyvotor.android.profile

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.VerifyAccountPresenter
import com.cyvotor.android.profile.view.VerifyAccountView

class VerifyAccountActivity : BaseActivity(), VerifyAccountView {
    /**
     * Created with this activity as its view before onCreate binds any widget, so any call that
     * reaches the view earlier would meet unset lateinit properties.
     */
    var mPresenter: VerifyAccountPresenter = VerifyAccountPresenter(this as VerifyAccountView)
    lateinit var sendSMSButton: Button
    lateinit var sendEmailButton: Button
    lateinit var verifyButton: Button
    lateinit var resendButton: Button
    lateinit var mCodeEditText: EditText
    lateinit var verifyCodeLayout: LinearLayout
    lateinit var buttonsLayout: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var cancelText: TextView
    lateinit var alreadyHaveCode: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both window requests come before setContentView, because requestWindowFeature must be
        // called before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_verify_account)

        sendSMSButton = findViewById<Button>(R.id.sms_button)
        sendEmailButton = findViewById<Button>(R.id.email_button)
        resendButton = findViewById<Button>(R.id.resend_button)
        verifyButton = findViewById<Button>(R.id.verify_button)
        mCodeEditText = findViewById<EditText>(R.id.code_input)
        verifyCodeLayout = findViewById<LinearLayout>(R.id.verify_code_box_layout)
        buttonsLayout = findViewById<LinearLayout>(R.id.buttons_layout)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        cancelText = findViewById<TextView>(R.id.cancel_text)
        alreadyHaveCode = findViewById<Button>(R.id.already_have_code_button)



        // Each listener ignores the clicked view and forwards to one presenter handler, so every
        // click decision lives in the presenter.
        sendSMSButton.setOnClickListener { view -> mPresenter.onSMSButtonClicked() }
        sendEmailButton.setOnClickListener { view -> mPresenter.onEmailButtonClicked() }
        verifyButton.setOnClickListener { view -> mPresenter.onVerifyButtonClicked() }
        resendButton.setOnClickListener { view -> mPresenter.onResendButtonClicked() }
        this.cancelText.setOnClickListener { view -> mPresenter.onCancelClicked() }
        this.alreadyHaveCode.setOnClickListener { view -> mPresenter.onAlreadyHaveCodeClicked() }
        mPresenter.onCreate(savedInstanceState)

    }

    override fun getPresenter(): BasePresenter? {
        //get presenter
        return mPresenter
    }

    /**
     * Parses the stored theme color string once for each button. An unparseable value makes
     * Color.parseColor throw, and the buttons must already be bound.
     */
    public override fun setUIThemeColor() {
        //set UI theme color
        sendSMSButton.setBackgroundColor(Color.parseColor(MyPreferences.themeColor))
        sendEmailButton.setBackgroundColor(Color.parseColor(MyPreferences.themeColor))
        verifyButton.setBackgroundColor(Color.parseColor(MyPreferences.themeColor))
    }

    public override val code: String get() {
        //get verification code
        return mCodeEditText.text.toString()
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the code box keeps its space and the surrounding
     * layout does not shift.
     */
    public override fun setShowVerifyCode(show: Boolean) {
        //set show verification code layout
        verifyCodeLayout.setVisibility(if (show) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Acts on the same button as setShowSMSButton, so whichever of the two runs last decides its
     * visibility.
     */
    public override fun setShowPhoneButton(show: Boolean) {
        // toggles the phone (SMS) button
        sendSMSButton.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    override fun setEmailButtonText(text: String) {
        sendEmailButton.setText(text)
    }

    override fun setPhoneButtonText(text: String) {
        sendSMSButton.setText(text)
    }

    public override fun setShowButtonsLayout(show: Boolean) {
        //set show buttons layout
        buttonsLayout.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    public override fun setShowProgress(show: Boolean) {
        //set show progress bar
        progressBar.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    public override fun setShowSMSButton(show: Boolean) {
        //set show SMS button
        sendSMSButton.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    /**
     * Returns the live widget rather than its text, letting the presenter change the input
     * directly.
     */
    override val codeEditText: EditText get() {
        return mCodeEditText
    }

    override val resendBtn: Button get() {
        return resendButton
    }
}
