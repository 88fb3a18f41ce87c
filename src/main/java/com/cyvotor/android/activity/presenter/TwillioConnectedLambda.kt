/*
 * Defers the video-session update until it is invoked, then sends the sid with the interview time
 * slot id stored in MyPreferences, which must be non-null then.
 */
package com.cyvotor.android.activity.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.helper.MyPreferences

import rx.Observable

internal class TwillioConnectedLambda(private val sid: String) :
    () -> Observable<ApiResponse<Any>> {
    override fun invoke(): Observable<ApiResponse<Any>> =
        QualeVioApi.endpoints.updateMemberVideoSession(
            sid,
            MyPreferences.interviewTimeSlotId!!
        )
}
