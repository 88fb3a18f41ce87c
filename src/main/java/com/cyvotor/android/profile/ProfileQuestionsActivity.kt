/*
 * Portrait-only questionnaire that shows profile questions in a pager. The presenter loads the
 * questions and returns them through onLoadedQuestions, which gives them to the adapter. When
 * answering is complete, onCompletedQuestions hands the answers back to the presenter for
 * submission. Answered questions are read from the presenter's state.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.ProfileQuestionsAdapter
import com.cyvotor.android.profile.presenter.ProfileQuestionsPresenter
import com.cyvotor.android.profile.view.ProfileQuestionsView
import com.cyvotor.android.view.CustomViewPager

class ProfileQuestionsActivity : BaseActivity(), ProfileQuestionsView {

    lateinit var mAdapter: ProfileQuestionsAdapter
    var mPresenter: ProfileQuestionsPresenter = ProfileQuestionsPresenter(this)
    lateinit var progressBar: ProgressBar

    lateinit var viewPager: CustomViewPager;


    override fun getPresenter(): BasePresenter = mPresenter

    /**
     * This requires the presenter's list to be set; if it is null, the !! throws
     * NullPointerException.
     */
    override val answeredQuestions: List<ProfileQuestionsBean>
        get() = mPresenter.answeredQuestions!!

    /**
     * Exposes the pager so code outside this activity can read or change its current page.
     */
    override val questionsViewPager: ViewPager
        get() = viewPager;


    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setContentView(R.layout.activity_profile_questions)

        viewPager = findViewById(R.id.pager)
        progressBar = findViewById(R.id.progressBar)
        // The adapter is assigned only after this call, so the presenter must not deliver
        // questions through onLoadedQuestions until onCreate has returned.
        mPresenter.onCreate(savedInstanceState);
        mAdapter = ProfileQuestionsAdapter(this)

        viewPager.setPagingEnabled(false);
        viewPager.adapter = mAdapter;

    }

    override fun onLoadedQuestions(questions: ArrayList<ProfileQuestionsBean>) {
        mAdapter.setQuestionsList(questions);
    }

    /**
     * The list of string maps goes unchanged to the presenter's submitAnswers.
     */
    override fun onCompletedQuestions(questionsAndAnswers: List<Map<String, String>>) {
        mPresenter.submitAnswers(questionsAndAnswers);
    }

    override fun setShowLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE;
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED);
    }

}
