/*
 * Loads profile questions from the API, hands them to the view and submits the user's answers.
 * Grid questions are flattened into one entry per choice by processQuestions, which both
 * loadQuestions passes use. The isRequiredAction flag, set once in onCreateChild, decides whether
 * the list is sorted by completion and whether the last required entry is marked. A ProfileView
 * registered through setEditProfileView before a load finishes has its edit-question option shown
 * or hidden by the result. Answers are sent as a hand-built query URL, and any response finishes
 * the activity with RESULT_OK.
 */
package com.cyvotor.android.profile.presenter

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import java.net.URLEncoder

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.ProfileQuestionAnswersBean
import com.cyvotor.android.api.model.ProfileQuestionType
import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.ProfileInfoUpdated
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.filterOutNonAnsweredQuestions
import com.cyvotor.android.helper.sortedQuestionsByCompleted
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.view.ProfileQuestionsView
import com.cyvotor.android.profile.view.ProfileView

class ProfileQuestionsPresenter(view: ProfileQuestionsView) : BasePresenter(view) {

    var mView: ProfileQuestionsView = view
    /**
     * Holds only already-answered questions, flattened but never given a lastRequiredQuestion
     * mark.
     */
    var answeredQuestions: List<ProfileQuestionsBean>? = ArrayList<ProfileQuestionsBean>()

    val TAG = "ProfileQuestionsPresenter"

    override fun onReadOnlyAccess() {}

    /**
     * Optional; while null, load results change nothing outside this screen.
     */
    var mProfileView: ProfileView? = null
    var isRequiredAction = false

    override fun onCreateChild(savedInstance: Bundle?) {
        setShowActionBar(false)
        // With no saved bundle or no "isEditingProfile" entry this is false, so the negation below
        // puts the screen in required-action mode.
        isRequiredAction = savedInstance?.getBoolean("isEditingProfile", false) ?: false
        isRequiredAction = !isRequiredAction
        loadQuestions()
    }

    // Grid questions are split into one question per choice
    private fun processQuestions(questions: List<ProfileQuestionsBean>): ArrayList<ProfileQuestionsBean> {
        val processedQuestions = ArrayList<ProfileQuestionsBean>()

        for (question in questions) {
            if (question.questionType == ProfileQuestionType.GRID_RADIO_BUTTON || question.questionType == ProfileQuestionType.GRID_CHECK_BOX) {

                // A grid question with null choices throws here; one with an empty choice list
                // adds nothing.
                question.choices!!.forEach { choice: ProfileQuestionsBean ->
                    with(ProfileQuestionsBean()) {
                        id = question.id
                        message = String.format("%s \n \n%s", question.message, choice.message)
                        answerRequired = question.answerRequired
                        answerValue = choice.answerValue
                        choiceId = choice.id
                        questionType = question.questionType
                        answers = choice.answers
                        completed = question.completed
                        // Each copied answer now points at the choice id rather than the question
                        // id.
                        answers?.forEach { it.questionId = this.choiceId }

                        processedQuestions.add(this)
                    }
                }

            } else {
                processedQuestions.add(question)
            }
        }

        // Marks the entry just before the first completed entry that is not first in the list.
        // Completed flags [false, false, true] mark index 1; if only index 0 is completed, or
        // nothing is, no entry is marked.
        if (isRequiredAction) {
            var index = 0

            processedQuestions.forEach { question: ProfileQuestionsBean ->

                if (question.completed && index > 0) {
                    processedQuestions[index - 1].lastRequiredQuestion = true
                    // This return leaves processQuestions itself, not just the lambda, so only one
                    // entry is ever marked.
                    return processedQuestions
                }

                index++
            }

        }

        return processedQuestions
    }

    fun loadQuestions() {
        QualeVioApi.run { QualeVioApi.endpoints.getProfileQuestions() }.subscribe(
            { response: ApiResponse<ProfileQuestionAnswersBean> ->
                Logger.i(TAG, String.format("profile questions: %s", response.data))

                if (response.data?.questions != null) {
                    // The flag is cleared around this call so the answered list gets no required
                    // mark, then restored for the main list below.
                    val requiredAction = isRequiredAction
                    isRequiredAction = false
                    answeredQuestions = processQuestions(response.data!!.questions!!.filterOutNonAnsweredQuestions())
                    isRequiredAction = requiredAction

                    val questionList = if (!isRequiredAction) {
                        response.data!!.questions!!
                    } else {
                        // In required mode the list goes through sortedQuestionsByCompleted, so
                        // the marking in processQuestions runs on that order.
                        response.data!!.questions!!.sortedQuestionsByCompleted()
                    }

                    mView.onLoadedQuestions(processQuestions(questionList))
                    mProfileView?.setShowEditProfileQuestion(true)
                } else {
                    // In required mode an empty result shows no dialog and leaves the screen open;
                    // otherwise dismissing the dialog closes it.
                    if(!isRequiredAction) {
                        mView.baseActivity.showAlertDialogWithDismiss(
                            mView.baseActivity.getString(R.string.no_questions),
                            mView.baseActivity.getString(R.string.no_questions_body),
                            { _, _ -> mView.baseActivity.finish() }
                        )
                    }

                    mProfileView?.setShowEditProfileQuestion(false)
                }
            },
            { e: Throwable ->
                e.printStackTrace()
                // On failure the user only sees a toast, and the edit-question option is hidden.
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                mProfileView?.setShowEditProfileQuestion(false)
            }
        )
    }

    fun setEditProfileView(profileView: ProfileView) {
        mProfileView = profileView
    }

    fun submitAnswers(questionsAndAnswers: List<Map<String, String>>) {
        mView.setShowLoading(true)

        val params = StringBuilder()

        // Values are URL-encoded; keys go into the query as they are. [{q1=a}, {q2=b}] gives
        // ".../api/saveProfileQuestions?q1=a&q2=b&validateTextInput=true".
        params.append(String.format("%s/api/saveProfileQuestions?", ConfigHelper.baseUrl))

        questionsAndAnswers.forEach {
            it.forEach { entry ->
                params.append(String.format("%s=%s", entry.key, URLEncoder.encode(entry.value, "UTF-8")))
                params.append("&")
            }
        }

        // The trailing "&" left by the loop is dropped before the flag is appended, so the query
        // has no "&&".
        if (params.endsWith("&")) {
            params.deleteCharAt(params.length - 1)
            params.append("&validateTextInput=true")
        } else {
            // No answers: the query is just the flag.
            params.append("validateTextInput=true")
        }

        QualeVioApi.run { QualeVioApi.endpoints.saveProfileQuestions(params.toString()) }.subscribe(
            { response: ApiResponse<Any> ->
                Logger.i(TAG, String.format("submitAnswers: %s", response.error))
                // Any response, including one with error set, ends the screen with RESULT_OK and
                // posts ProfileInfoUpdated; the toast below is shown after finish() has been
                // called.
                mView.setShowLoading(false)
                mView.baseActivity.setResult(Activity.RESULT_OK)
                mView.baseActivity.finish()
                BusProvider.post(ProfileInfoUpdated())

                if(response.error){
                    Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.please_complete_all_required_fields),Toast.LENGTH_LONG).show()
                }
            },
            { e: Throwable ->
                e.printStackTrace()
                // On a transport failure the loading state is cleared but the screen stays open
                // with no message.
                mView.setShowLoading(false)
            }
        )
    }

    override fun getActionBarTitle(): String? {
        return null
    }

    override fun onApiError(error: String) {}


}
