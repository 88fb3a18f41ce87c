/*
 * Provides the base screen for a password reset; each subclass supplies the layout through
 * getLayoutId. onCreate binds the views and takes the e-mail address from saved state or the
 * launch intent. It writes that address into the two instruction texts and connects the reset and
 * cancel taps to the presenter, which it starts last. The presenter, built with this activity as
 * its view, then calls the show/hide and animation methods to switch between the reset layout, the
 * instruction layout and the progress bar.
 */
package com.cyvotor.android.login

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.login.presenter.ForgotPasswordPresenter
import com.cyvotor.android.login.view.ForgotPasswordView
import com.cyvotor.android.library.R
import com.wang.avi.AVLoadingIndicatorView

abstract class ForgotPasswordActivity : BaseActivity(), ForgotPasswordView {
    var resetPasswordInstructionLayout: LinearLayout? = null
    var resetPasswordLayout: LinearLayout? = null
    var instructionsTextView: TextView? = null
    var descriptionTextView: TextView? = null
    var backgroundImageView: ImageView? = null
    var resetButton: Button? = null
    var cancelText: TextView? = null
    var progressBar: AVLoadingIndicatorView? = null

    val TAG = "SingleTenantForgotPasswordActivity"
    /**
     * Created together with the activity object, before onCreate runs, so it already exists for
     * getPresenter and the click listeners; it holds this activity as its view.
     */
    var mPresenter: ForgotPasswordPresenter = ForgotPasswordPresenter(this)

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before Android 8.0 (O) the screen is locked to portrait; on O and later no orientation
        // is requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Without saved state, the e-mail address comes from the launching intent
        val mBundle = savedInstanceState ?: baseActivity.intent.extras
        // The content view must be set before the findViewById calls below, and the subclass
        // layout must contain every id they look up.
        setContentView(getLayoutId())

        resetButton = findViewById(R.id.resetButton)
        cancelText = findViewById(R.id.cancelText)
        instructionsTextView = findViewById(R.id.reset_password_instructions)
        descriptionTextView = findViewById(R.id.descriptionTextView)
        backgroundImageView = findViewById(R.id.backgroundImageView)
        resetPasswordInstructionLayout = findViewById(R.id.resetPasswordInstructionLayout)
        resetPasswordLayout = findViewById(R.id.resetPasswordLayout)
        progressBar = findViewById(R.id.progressBar)

        // A null bundle and a missing key both leave the address null.
        val emailAddress = if (mBundle != null) mBundle.getString("emailAddress") else null
        // With no address the button is disabled, and the click guard below also ignores taps, so
        // the presenter is never handed a null address.
        if (emailAddress == null) {
            resetButton?.isEnabled = false
        }

        instructionsTextView?.text = String.format(
            getString(R.string.forgot_password_reset_sent),
            emailAddress
        )
        descriptionTextView?.text = String.format(
            getString(R.string.password_reset_link_description),
            emailAddress
        )


        // This looks up the same button again instead of using the resetButton field. The lambda
        // keeps the emailAddress value read at creation.
        findViewById<Button>(R.id.resetButton)
            .setOnClickListener {
                if (emailAddress != null) {
                    mPresenter.onResetPasswordClicked(emailAddress)
                }
            }

        findViewById<TextView>(R.id.cancelText)
            .setOnClickListener {
                mPresenter.onCancelClicked()
            }

        setShowToolBar(false)
        // Runs last, so the presenter starts only after the views and both listeners are in place.
        mPresenter.onCreate(getBundle())
    }

    override fun onResetPasswordError(error: String) {
        Logger.i(TAG, "onResetPasswordSuccess")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called right after super.onBackPressed, passing 0 for both animations so the screen
        // closes without a transition.
        overridePendingTransition(0, 0)
    }

    override fun animateBackground() {
        // Loads the animation resource on every call. If the background image view was not found,
        // the safe call skips it.
        val animation = AnimationUtils.loadAnimation(this, R.anim.dumm_scale)
        backgroundImageView?.startAnimation(animation)
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setShowResetLayout(show: Boolean) {
        // GONE rather than INVISIBLE, so a hidden layout also gives up its space; the instruction
        // layout and progress setters below work the same way.
        resetPasswordLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowInstructionsLayout(show: Boolean) {
        resetPasswordInstructionLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowProgressBar(show: Boolean) {
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

}
