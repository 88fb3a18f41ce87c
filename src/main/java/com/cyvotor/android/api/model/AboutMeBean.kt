package com.cyvotor.android.api.model

/**
 * Defines content requested from the server
 */
class AboutMeBean {

    /**
     * Both fields stay null when the server omits them, so readers must null-check.
     */
    var profileQuestionsAnswers: ProfileQuestionAnswersBean? = null
    var saveResponse: String? = null
}
