/*
 * Input kinds a question can take; QuickPoll maps some of them to single or multiple choice.
 */
package com.cyvotor.android.api.model

enum class ProfileQuestionType {
    RADIO_BUTTON, TEXT_BOX, DROP_DOWN, GRID_RADIO_BUTTON, GRID_CHECK_BOX, CHECK_BOX
}
