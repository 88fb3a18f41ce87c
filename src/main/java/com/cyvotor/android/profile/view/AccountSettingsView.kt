/*
 * Declares what a presenter needs from the account settings screen: direct access to the input
 * widgets it reads and fills, and switches that show, hide or enable individual fields. Values are
 * read straight from the exposed EditText, Spinner and CheckBox properties rather than through
 * getters, while visibility and editability go through the setShow and setEnable methods.
 */
package com.cyvotor.android.profile.view

import android.net.Uri
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.cyvotor.android.base.view.BaseView
import com.google.android.material.textfield.TextInputLayout

interface AccountSettingsView : BaseView {
    /**
     * These two widgets are nullable, unlike the others, so callers must allow for their absence.
     */
    val promptUploadText : TextView?
    val profileImageView : ImageView?
    val username : EditText
    val firstName : EditText
    val lastName : EditText
    val emailAddress : EditText
    val dateOfBirth : EditText
    /**
     * Overloaded so the profile image can be set from either a Uri or a String.
     */
    fun setImageProfile(imageUri: Uri)
    fun setImageProfile(imageUrl: String)
    val iAcceptTermsText: TextView
    val termsCheckbox: CheckBox
    val viewTermsLabel : TextView
    fun setEnableUsername(enable: Boolean)
    fun setEnableEmail(enable: Boolean)
    fun setShowBirthday(show: Boolean)
    fun setShowEmail(show: Boolean)
    fun setShowTermsCheckbox(show: Boolean)
    fun setShowGender(show: Boolean)
    fun setShowDatePicker(show: Boolean)
    fun setTermsLabel(terms : String)
    fun setShowAgreeToTerms(show: Boolean)
    fun setShowProgressLayout(show: Boolean)
    fun setShowEditFirstName(show: Boolean)
    fun setShowEditLastName(show: Boolean)
    fun setShowEditProfileQuestions(show: Boolean)
    fun updateDateText(dateText: String)
    fun setSpinnerAdapter(dataAdapter: ArrayAdapter<String>)
    val gender: Spinner
    val genderTextTitle: TextView
    val birthdayTextInputLayout: TextInputLayout
}
