/*
 * Lets a question pager adapter read the unanswered and answered ProfileQuestionsBean lists and
 * the ViewPager, and report completion as a list of string-to-string maps.
 */
package com.cyvotor.android.profile.view

import android.app.Activity

import androidx.viewpager.widget.ViewPager

import com.cyvotor.android.api.model.ProfileQuestionsBean

interface ProfileQuestionsAdapterView {
    val nonAnsweredProfileQuestions: List<ProfileQuestionsBean>
    val activity: Activity
    val viewPager: ViewPager
    val answeredQuestions: List<ProfileQuestionsBean>
    fun onCompletedQuestions(answeredQuestions: List<Map<String, String>>)
}
