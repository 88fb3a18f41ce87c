/*
 * Whether a survey is required or not.
 */
package com.cyvotor.android.api.model

enum class SurveyType {
    REQUIRED, NONE
}
