/*
 * Kinds of follow-up action the server may ask of a user.
 */
package com.cyvotor.android.api.model

enum class ActionRequired {
    NONE, CONTENT_SURVEY, PROFILE_QUESTIONS, ACCOUNT_QUESTIONS, MOBILE_NUMBER, GDPR_AGREEMENT,
    ;

    /**
     * True for every value except NONE.
     */
    fun mightHaveFutureActions() = this != NONE
}
