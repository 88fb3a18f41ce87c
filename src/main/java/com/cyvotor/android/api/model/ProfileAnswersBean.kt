package com.cyvotor.android.api.model

/**
 * One choice of a profile question or quick poll. textInput holds what the member typed when
 * textRequired is set.
 */
class ProfileAnswersBean {
    var id: Int = 0
    var questionId: Int = 0
    var message: String? = null
    var answerValue: String? = null
    var textInput: String? = null
    var checked: Boolean = false
    var textRequired: Boolean = false
    var contentModuleId: Int? = null
}
