/*
 * One quick poll: its question, the result counts, an optional message and a content module id,
 * with checks that read the question type and the answer state.
 */
package com.cyvotor.android.api.model

class QuickPoll {

    var question: ProfileQuestionsBean? = null
    var result: Array<QuickPollResult>? = null
    var message: String? = null
    var contentModuleId: Int? = null

    fun isSingleChoice(): Boolean {
        return question?.questionType == ProfileQuestionType.RADIO_BUTTON ||
                question?.questionType == ProfileQuestionType.DROP_DOWN
    }

    fun isMultipleChoice(): Boolean {
        return question?.questionType == ProfileQuestionType.CHECK_BOX
    }

    fun showMessage(): Boolean {
        return message!= null
    }

    fun isAnswered(): Boolean {
        return result != null || message != null
    }

    /**
     * A null result is also true, since both sides are null; counts [0,0] give 2 == 2, true, while
     * [0,3] give 1 != 2, false.
     */
    fun isEmpty(): Boolean {
        return result?.filter { it.count == 0 }?.size == result?.size
    }

    /**
     * This overloads equals rather than overriding it, so collections and == still use identity;
     * two polls with null questions match.
     */
    fun equals(quickPoll: QuickPoll): Boolean {
        return quickPoll.question?.id == this.question?.id
    }

}
