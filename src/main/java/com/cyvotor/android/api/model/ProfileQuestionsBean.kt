/*
 * Holds one question with its answer value, flags and nested answers; its choices are held in a
 * list of this same type.
 */
package com.cyvotor.android.api.model

import java.util.ArrayList

class ProfileQuestionsBean {
    var answerValue: String? = null
    var contentModuleId: Int? = null
    var id: Int = 0
    var questionType: ProfileQuestionType? = null
    var answerRequired: Boolean = false
    var lastRequiredQuestion: Boolean = false
    var message: String? = null
    var completed: Boolean = false
    var choices: ArrayList<ProfileQuestionsBean>? = null
    var choiceId: Int = 0
    var answers: ArrayList<ProfileAnswersBean>? = null

    /**
     * Both fluent setters assign one field and return this same instance, so a question and its
     * answer can be set in one chained call.
     */
    fun withQuestion(question: String): ProfileQuestionsBean {
        this.message = question
        return this
    }

    fun withAnswer(answer: String): ProfileQuestionsBean {
        this.answerValue = answer
        return this
    }
}
