/*
 * Request body for a poll answer, with ids and answer data all as strings.
 */
package com.cyvotor.android.api.model

class QuickPollData(val questionId: String, val answerIds:String, val contentModuleId: String, val answerData:Map<String, String>)
