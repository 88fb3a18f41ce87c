/*
 * Login screen for a single tenant: it binds the layout's views, forwards login, forgot-password
 * and not-a-member taps to a LoginPresenter, and carries out the presenter's view commands
 * (animation, colours, visibility, button state). The presenter is built when the activity object
 * is created. It receives its onCreate call only after every view field is bound and every
 * listener is set. The LoginView members for the clear-text image, login field, password icon and
 * password text return null, and setting the password hint does nothing, so a presenter driving
 * this screen gets no such views.
 */
package com.cyvotor.android.login

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.login.presenter.LoginPresenter
import com.cyvotor.android.login.view.LoginView
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

@Suppress("unused")
class SingleTenantLoginActivity : BaseActivity(), LoginView {

    /**
     * Tag passed to Logger for this activity's log lines.
     */
    val TAG = "SingleTenantLoginActivity"

    /**
     * View fields stay null until onCreate binds them; every use goes through a safe call, so a
     * view the layout lacks is skipped silently.
     */
    var animatedLayout: RelativeLayout? = null
    var backgroundImageView: ImageView? = null
    var blackTransparentView: View? = null
    var buttonProgressBar: AVLoadingIndicatorView? = null
    var forgotPasswordText: TextView? = null
    var loginButton: Button? = null
    var notMemberText: TextView? = null
    var passwordEditText: TextView? = null
    var progressBackground: ProgressBar? = null
    var usernameEditText: TextView? = null

    /**
     * Built with this activity as its LoginView before any view is bound.
     */
    val mPresenter = LoginPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {

        Logger.i(TAG, "onCreate")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)

        animatedLayout = findViewById(R.id.animatedLayout)
        backgroundImageView = findViewById(R.id.backgroundImageView)
        blackTransparentView = findViewById(R.id.blackTransparentView)
        passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        usernameEditText = findViewById<EditText>(R.id.usernameEditText)
        loginButton = findViewById(R.id.loginButton)
        notMemberText = findViewById(R.id.notMemberText)
        forgotPasswordText = findViewById(R.id.forgotPasswordText)
        progressBackground = findViewById(R.id.progressBackground)
        buttonProgressBar = findViewById(R.id.buttonProgressBar)
        progressBackground = findViewById<View>(R.id.progressBackground) as ProgressBar

        // The field values are read when the button is tapped, not when the listener is set.
        loginButton?.setOnClickListener {
            mPresenter.onLoginClicked(usernameEditText?.text.toString(), passwordEditText?.text.toString())
        }

        forgotPasswordText?.setOnClickListener {
            mPresenter.onForgotPasswordClicked()
        }

        notMemberText?.setOnClickListener {
            mPresenter.onNotAMemberClicked()
        }

        // Comes last so that any view command the presenter issues from here finds the views
        // already bound and the listeners in place.
        mPresenter.onCreate(savedInstanceState)

    }

    /**
     * The three views are looked up again here, so the animation does not depend on onCreate
     * having stored them.
     */
    override fun animateLogin() {
        animatedLayout = findViewById<View>(R.id.animatedLayout) as RelativeLayout
        backgroundImageView = findViewById<View>(R.id.backgroundImageView) as ImageView
        blackTransparentView = findViewById(R.id.blackTransparentView)

        val slideInAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_from_bottom)
        animatedLayout?.startAnimation(slideInAnimation)
        // Made visible as the slide-in starts, so the layout enters from the bottom instead of
        // snapping into place.
        animatedLayout?.visibility = View.VISIBLE

        val zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out)
        backgroundImageView?.startAnimation(zoomOutAnimation)


        val fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        blackTransparentView?.startAnimation(fadeOutAnimation)


    }

    /**
     * Applies one accent colour to both text links and to the login button's background.
     */
    override fun setUIColor(color: Int) {

        forgotPasswordText?.textColor = color
        notMemberText?.textColor = color
        loginButton?.backgroundColor = color

    }

    /**
     * This layout has no such views, so the presenter receives null for each of these four.
     */
    override val clearTextImage: ImageView? get() = null

    override val loginEditText: EditText? get() = null

    override val passwordIcon: ImageView? get() = null

    override val passwordText: EditText? get() = null

    override fun setPasswordHintText(text: String) {}

    /**
     * GONE rather than INVISIBLE, so the hidden view also gives up its space in the layout.
     */
    override fun setShowProgressBar(show: Boolean) {progressBackground?.visibility = (if(show) View.VISIBLE else View.GONE)}

    override fun setShowNotMember(show: Boolean) {notMemberText?.visibility = (if (show) View.VISIBLE else View.GONE)}

    override fun getPresenter(): BasePresenter = mPresenter

    override fun setShowButtonLoading(show: Boolean) {buttonProgressBar?.visibility = (if (show) View.VISIBLE else View.GONE)}

    override fun setEnableButton(enable: Boolean) {loginButton?.isEnabled = enable}
}
