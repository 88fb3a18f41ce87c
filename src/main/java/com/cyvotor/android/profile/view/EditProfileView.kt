/*
 * Declares the edit-profile screen's contract: visibility toggles for loading, profile questions,
 * age, first and last name and the whole edit layout, plus paired setters and getters for the
 * first name, last name, username and age text. A presenter fills these fields with the setters
 * and reads the edited values back with the getters.
 */
package com.cyvotor.android.profile.view

import android.net.Uri
import android.widget.ImageView
import android.widget.TextView

import com.cyvotor.android.base.view.BaseView

interface EditProfileView : BaseView {
    fun setImageProfile(imageUri: Uri?)
    fun setShowLoading(show: Boolean)
    fun setShowEditProfileQuestions(show: Boolean)
    fun setShowAgeLayout(show: Boolean)
    fun setShowEditFirstName(show: Boolean)
    fun setShowEditLastName(show: Boolean)
    fun setShowEditProfileLayout(show: Boolean)
    /**
     * Text fields are written through setters and read back through getters.
     */
    fun setFirstName(name: String)
    fun getFirstName(): String
    fun setLastName(name: String)
    fun getLastName(): String
    fun setUsername(username: String)
    fun getUsername(): String
    fun setAge(age: String)
    fun getAge(): String
    fun setImageProfile(imageUrl: String)
    /**
     * Non-null, unlike promptUploadText, so callers can use it without a check.
     */
    val imageProfile: ImageView
    val promptUploadText : TextView?
    fun setEnableEditUsername(enable: Boolean)
}
