/*
 * Connects a profile-answer choice adapter to its owner: the owner supplies the Activity and the
 * current choices, and receives checkbox changes and typed answer text keyed by answer id.
 */
package com.cyvotor.android.profile.view

import android.app.Activity

import com.cyvotor.android.api.model.ProfileAnswersBean

interface ProfileChoicesAdapterView {
    fun onCheckedChange(isChecked: Boolean, choice : ProfileAnswersBean)
    fun setAnswers(choices: java.util.ArrayList<ProfileAnswersBean>?)
    val activity: Activity
    fun recordAnswerText(answerId: String, answer: String)
    val choices: java.util.ArrayList<ProfileAnswersBean>
}
