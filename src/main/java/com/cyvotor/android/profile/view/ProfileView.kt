/*
 * Declares the profile screen's contract. It does not extend BaseView and instead exposes its host
 * Activity. A presenter fills in name, gender, email, age and image, toggles the gender, age,
 * profile and question sections, and styles the action bar image, avatar border, title and text
 * color.
 */
package com.cyvotor.android.profile.view

import android.app.Activity
import android.net.Uri
import android.view.View

import com.cyvotor.android.api.model.ProfileQuestionsBean

interface ProfileView {
    val fragmentActivity: Activity
    fun setShowLoading(show: Boolean)
    fun addProfileData(profileData: java.util.ArrayList<ProfileQuestionsBean>)
    fun setName(name: String)
    fun setGender(gender: String)
    fun setEmail(email: String)
    fun setAge(age: String)
    fun setShowEditProfileQuestion(show: Boolean)
    fun setImageProfile(imageUri: Uri?)
    fun setImageProfile(imageUrl: String)
    fun setShowGenderLayout(show: Boolean)
    /**
     * Takes an Android resource id.
     */
    fun setActionBarImage(resourceId: Int)
    fun setActionBarImageOnClickListener(listener: View.OnClickListener)
    fun setAvatarBorderColor(color: Int)
    fun setShowAgeLayout(show: Boolean)
    fun setShowProfileLayout(show: Boolean)
    fun setTextTitle(title: String)
    fun setTextColor(color: Int)
}
