/*
 * Lets the user change their phone number and confirm it with an SMS PIN, as the view half of
 * UpdateAccountSecurelyPresenter. onCreate binds the widgets and sends taps on the verify text,
 * skip text and verify button to the presenter. Only after that does it call the presenter's
 * onCreate, so any callbacks made then find the views bound. The presenter drives the screen by
 * toggling the PIN layout, verify prompt and skip link, and it reads the number and PIN back. Back
 * presses go to the presenter, which can fall back to the default handling through
 * superOnBackPressed.
 */
package com.cyvotor.android.profile

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.UpdateAccountSecurelyPresenter
import com.cyvotor.android.profile.view.UpdateAccountSecurelyView
import de.hdodenhof.circleimageview.CircleImageView
import me.philio.pinentry.PinEntryView
import net.rimoto.intlphoneinput.IntlPhoneInput

class UpdatePhoneSecurelyActivity : BaseActivity(),
    UpdateAccountSecurelyView {

    /**
     * Built with this activity as its view; getPresenter returns this same instance to
     * BaseActivity.
     */
    var mUpdateSecurelyPresenter = UpdateAccountSecurelyPresenter(this)

    var promptUploadImageText: TextView? = null
    var profileImageView: CircleImageView? = null

    lateinit var phoneNumberLayout : RelativeLayout
    lateinit var verifyText : TextView
    lateinit var pinEntry : PinEntryView
    lateinit var pinEntryLayout : LinearLayout
    /**
     * Unlike most widgets here this is nullable, so setPhoneText becomes a no-op and
     * getPhoneNumber returns null when the layout has no such view; skipText below behaves the
     * same way in setShowSkip.
     */
    var phoneNumberInput : IntlPhoneInput? = null
    var skipText : TextView? = null
    lateinit var verifyPhonePrompt : TextView
    lateinit var verifyButton : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_phone_securely)

        promptUploadImageText = findViewById(R.id.promptUploadImageText)
        profileImageView = findViewById(R.id.profileImageView)

        phoneNumberLayout = findViewById(R.id.phoneNumberLayout)
        verifyText = findViewById(R.id.verifyText)
        pinEntry = findViewById(R.id.pinEntry)
        pinEntryLayout = findViewById(R.id.pinEntryLayout)
        phoneNumberInput = findViewById(R.id.phoneNumberInput)
        profileImageView = findViewById(R.id.profileImageView)
        verifyPhonePrompt = findViewById(R.id.verify_prompt_text)
        verifyButton = findViewById(R.id.verify_button)
        skipText = findViewById(R.id.skipText)

        // Each listener only forwards the tap to the presenter; the activity itself makes no
        // checks.
        verifyText.setOnClickListener {
            mUpdateSecurelyPresenter.onVerifySMSClicked()
        }

        skipText?.setOnClickListener {
            mUpdateSecurelyPresenter.onSkipClicked()
        }

        verifyButton.setOnClickListener {
            mUpdateSecurelyPresenter.onSaveButtonClicked()
        }

        // Color.parseColor throws IllegalArgumentException if the stored theme color is not a
        // parseable color string such as #RRGGBB.
        verifyButton.setBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))

        mUpdateSecurelyPresenter.onCreate(savedInstanceState)
    }

    override fun getPresenter(): BasePresenter {
        return mUpdateSecurelyPresenter
    }

    override fun setPhoneText(text: String) {
        phoneNumberInput?.setNumber(text)
    }

    override fun setUsernameText(text: String) {
    }

    override fun setEmailText(text: String) {
    }

    override fun getPhoneNumber(): IntlPhoneInput? {
        return phoneNumberInput
    }

    /**
     * Returns whatever the PIN view currently holds, which may be shorter than a full PIN or
     * empty; unlike the email screen's version this never returns null.
     */
    override fun getSMSPinEntry(): String {
        return pinEntry.text.toString()
    }

    override fun setShowPinLayout(show: Boolean) {
        // Uses GONE rather than INVISIBLE, so the hidden layout takes no space and the views below
        // it move up.
        pinEntryLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getOldPasswordText(): String? {
        return null
    }

    override fun getPasswordText(): String? {
        return null
    }

    override fun getNewEmailText(): String? {
        return null
    }

    override fun getConfirmPasswordText(): String? {
        return null
    }

    override fun getConfirmEmailText(): String? {
        return null
    }

    /**
     * Runs the platform back handling directly, bypassing the override below that would otherwise
     * send the call back to the presenter again.
     */
    override fun superOnBackPressed() {
        super.onBackPressed()
    }

    override fun setShowVerifyPhonePrompt(show: Boolean) {
        verifyPhonePrompt.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowSkip(show: Boolean) {
        skipText?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        // The default back behaviour is skipped here and only happens if the presenter calls
        // superOnBackPressed.
        mUpdateSecurelyPresenter.onBackPressed()
    }
}
