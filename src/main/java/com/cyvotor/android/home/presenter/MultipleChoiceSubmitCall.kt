/*
 * Defers a quick-poll submission: invoking it sends the given request body to the quick-poll
 * endpoint and returns the resulting content-module stream.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ContentModulesBean


import okhttp3.RequestBody

import rx.Observable

internal class MultipleChoiceSubmitCall(private val requestBody: RequestBody) : Function0<Observable<out ContentModulesBean>> {
    override fun invoke(): Observable<out ContentModulesBean> {
        return QualeVioApi.endpoints.submitQuickPollResponse(requestBody)
    }
}
