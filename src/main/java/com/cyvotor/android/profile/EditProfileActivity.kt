/*
 * Edit-profile screen that acts as the passive view for EditProfilePresenter. onCreate binds every
 * widget and click handler, then starts the presenter. The presenter fills the fields, toggles
 * visibility and loading state through the setters, and reads edits back through the getters.
 * Clicks on the photo and on the questions row, and results from launched activities, all go to
 * the presenter. Age is part of the view contract, but this screen has no widget for it.
 */
package com.cyvotor.android.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.cyvotor.android.FCApp
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.EditProfilePresenter
import com.cyvotor.android.profile.view.EditProfileView
import com.google.android.material.textfield.TextInputLayout

class EditProfileActivity : BaseActivity(), EditProfileView {
    val TAG = "EditProfileActivity";

    lateinit var profileImageView: ImageView
    lateinit var firstNameInputTextLayout: TextInputLayout
    lateinit var firstNameEditText: EditText
    lateinit var lastNameInputTextLayout: TextInputLayout
    lateinit var lastNameEditText: EditText
    lateinit var usernameEditText: EditText
    lateinit var occupationTextLayout: TextInputLayout
    lateinit var progressBar: ProgressBar
    lateinit var scrollView: NestedScrollView
    lateinit var editProfileQuestionsLayout: RelativeLayout

    /**
     * The presenter is built with this activity before any view is bound, so it must not call view
     * methods until its onCreate runs.
     */
    var mPresenter: EditProfilePresenter = EditProfilePresenter(this)

    /**
     * This stays null until onCreate finds the view, so promptUploadText returns null before then.
     */
    var promptUploadImageText: TextView? = null

    override fun getPresenter(): BasePresenter = mPresenter

    override val promptUploadText: TextView?
        get() = promptUploadImageText

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        profileImageView = findViewById(R.id.profileImageView);
        firstNameInputTextLayout = findViewById(R.id.firstNameInputTextLayout)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        lastNameInputTextLayout = findViewById(R.id.lastNameInputTextLayout)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        occupationTextLayout = findViewById(R.id.occupationTextLayout)

        progressBar = findViewById(R.id.progressBar)
        scrollView = findViewById(R.id.scrollView)

        editProfileQuestionsLayout = findViewById(R.id.editProfileQuestionsLayout)
        usernameEditText = findViewById(R.id.usernameEditText)

        editProfileQuestionsLayout.setOnClickListener { mPresenter.onEditProfileQuestions() }

        profileImageView.setOnClickListener { mPresenter.onProfileImageClicked() }

        promptUploadImageText = findViewById(R.id.promptUploadImageText)

        // The presenter starts last so every lateinit widget is already bound when it begins
        // calling setters; calling it earlier would throw UninitializedPropertyAccessException.
        mPresenter.onCreate(savedInstanceState);
    }

    /**
     * Every activity result, with its request code and data, goes to the presenter untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun setEnableEditUsername(enable: Boolean) {
        usernameEditText.isEnabled = enable;
    }

    override fun setShowEditFirstName(show: Boolean) {
        firstNameInputTextLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowEditLastName(show: Boolean) {
        lastNameInputTextLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override val imageProfile: ImageView get() {
        return profileImageView;
    }

    /**
     * Moves the cursor after the last character so typing continues at the end; the last-name and
     * username setters do not move the cursor.
     */
    override fun setFirstName(name: String) {
        firstNameEditText.setText(name);
        firstNameEditText.setSelection(name.length);
    }

    override fun setLastName(name: String) {
        lastNameEditText.setText(name);
    }

    override fun setImageProfile(imageUri: String) {
        FCApp.imageHelper.loadRedirectedImage(imageUri, profileImageView, true, false)
    }

    /**
     * A null Uri leaves the image currently shown in place.
     */
    override fun setImageProfile(imageUri: Uri?) {
        imageUri?.let { FCApp.imageHelper.loadImage(it, profileImageView) }
    }

    override fun setUsername(username: String) {
        usernameEditText.setText(username)
    }

    /**
     * Returns the field's current text, which is an empty string when nothing has been typed.
     */
    override fun getFirstName(): String {
        return firstNameEditText.text.toString();
    }

    override fun getLastName(): String {
        return lastNameEditText.text.toString();
    }

    override fun getUsername(): String {
        return usernameEditText.text.toString();
    }

    override fun setShowLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE;
    }

    override fun setShowEditProfileLayout(show: Boolean) {
        scrollView.visibility = if (show) View.VISIBLE else View.GONE;
    }

    /**
     * Ignored, since nothing on this layout reacts to it.
     */
    override fun setShowAgeLayout(show: Boolean) {
    }

    override fun getAge(): String {
        // This screen has no age input; a fixed value is reported.
        return "18";
    }

    /**
     * Discards the value, so getAge keeps returning the same fixed value whatever is set here.
     */
    override fun setAge(age: String) {
    }

    override fun setShowEditProfileQuestions(show: Boolean) {
        editProfileQuestionsLayout.setVisibility(if (show) View.VISIBLE else View.GONE);
    }
}
