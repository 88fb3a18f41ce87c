package com.cyvotor.android.events

/**
 * @param url address of the survey that was finished.
 */
class FinishedSurveyEvent(val url: String?)
