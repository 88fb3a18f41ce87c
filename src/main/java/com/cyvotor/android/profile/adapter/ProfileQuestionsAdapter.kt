/*
 * Pages through unanswered profile questions in a ViewPager. Building each page is left to
 * ProfileQuestionsAdapterPresenter, which gets this adapter as its view. Through it the presenter
 * reads the activity, the question list, the pager and the answered questions, all taken from the
 * owning ProfileQuestionsView. When the presenter reports finished answers, onCompletedQuestions
 * hands them back to that view. The page count is the size of the questions list, which
 * setQuestionsList appends to.
 */
package com.cyvotor.android.profile.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.ProfileQuestionsAdapterPresenter
import com.cyvotor.android.profile.view.ProfileQuestionsAdapterView
import com.cyvotor.android.profile.view.ProfileQuestionsView

class ProfileQuestionsAdapter(profileQuestionView: ProfileQuestionsView) :
    PagerAdapter(), ProfileQuestionsAdapterView {

    private val TAG = "ProfileQuestionsAdapter"

    private var mProfileQuestionView: ProfileQuestionsView =
        profileQuestionView
    private var mActivity: BaseActivity =
        profileQuestionView.baseActivity
    private var mPresenter: ProfileQuestionsAdapterPresenter =
        ProfileQuestionsAdapterPresenter(this)
    private var questions: ArrayList<ProfileQuestionsBean> =
        ArrayList()


    /**
     * Binds the widgets of one question page; every id must exist in the inflated layout, since
     * the non-null properties throw if findViewById returns null. Each holder makes its own
     * ProfileChoicesAdapter and attaches it to the answers list.
     */
    class ViewHolder(view: View, activity: Activity) {
        var questionTextView: TextView = view.findViewById(R.id.questionTextView)
        var answersListView: RecyclerView = view.findViewById(R.id.answersListView)
        var radioGroup: RadioGroup = view.findViewById(R.id.radioGroup)
        var submitButton: Button = view.findViewById(R.id.submitButton)
        var editText: EditText = view.findViewById(R.id.editText)
        var spinner: Spinner = view.findViewById(R.id.spinner)
        var backButton: Button = view.findViewById(R.id.backButton)
        var mAnswersAdapter: ProfileChoicesAdapter

        init {
            mAnswersAdapter = ProfileChoicesAdapter(
                activity
            )
            answersListView.adapter = mAnswersAdapter
        }
    }

    fun getTAG(): String {
        return TAG
    }

    /**
     * Get the answered questions
     * @return answered question
     */
    override val answeredQuestions: List<ProfileQuestionsBean> get() {
        return mProfileQuestionView.answeredQuestions
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        return mPresenter.instantiateItem(collection, position)
    }

    /**
     * Expects the object returned by instantiateItem to be the page View itself, the same identity
     * isViewFromObject compares.
     */
    override fun destroyItem(
        collection: ViewGroup,
        position: Int,
        view: Any
    ) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        Logger.i(TAG, String.format("size: %s", questions.size))
        return questions.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override val activity: Activity get() {
        return mActivity
    }

    /**
     * return the profile not answered question
     */
    override val nonAnsweredProfileQuestions: ArrayList<ProfileQuestionsBean> get() {
        // Hands out the live list, so changes made through it alter what getCount reports.
        return questions
    }

    override val viewPager: ViewPager get() {
        // Throws if the view has no questionsViewPager yet.
        return mProfileQuestionView.questionsViewPager!!
    }

    override fun onCompletedQuestions(questionsAndAnswers: List<Map<String, String>>) {
        mProfileQuestionView.onCompletedQuestions(questionsAndAnswers)
    }

    /**
     * set the list of the questions
     *
     * @param profileQuestions : adapter list
     */
    fun setQuestionsList(profileQuestions: ArrayList<ProfileQuestionsBean>) {
        // Appends to the existing questions without replacing or deduplicating them, so calling it
        // twice with the same list doubles the pages.
        Logger.i("setQuestionsList",String.format("size: %s", profileQuestions.size))
        questions.addAll(profileQuestions)
        notifyDataSetChanged()
    }
}
