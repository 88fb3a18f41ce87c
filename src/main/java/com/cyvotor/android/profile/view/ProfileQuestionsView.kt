/*
 * Declares the profile questions screen: it receives loaded questions, shows loading, exposes its
 * nullable ViewPager and the answered questions, and is told of completion with a list of
 * string-to-string maps.
 */
package com.cyvotor.android.profile.view

import androidx.viewpager.widget.ViewPager

import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.base.view.BaseView

interface ProfileQuestionsView : BaseView {
    val questionsViewPager : ViewPager?
    fun setShowLoading(show: Boolean)
    fun onLoadedQuestions(profileData: java.util.ArrayList<ProfileQuestionsBean>)
    val answeredQuestions: List<ProfileQuestionsBean>
    fun onCompletedQuestions(questionsAndAnswers: List<Map<String, String>>)
}
