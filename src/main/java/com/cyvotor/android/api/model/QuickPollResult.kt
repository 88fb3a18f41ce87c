package com.cyvotor.android.api.model

/**
 * How many members picked one answer of a quick poll.
 */
class QuickPollResult {
    var answerId: Int? = null
    var answerMessage: String? = null
    var count: Int = 0
}
