/*
 * Wraps the list of profile questions; null until set, not defaulted empty.
 */
package com.cyvotor.android.api.model

class ProfileQuestionAnswersBean {
    var questions: ArrayList<ProfileQuestionsBean>? = null
}
