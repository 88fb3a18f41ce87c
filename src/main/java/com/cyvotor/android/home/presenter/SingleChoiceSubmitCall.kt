/*
 * Holds a quick-poll request body, and when invoked posts it to the quick-poll submit endpoint,
 * returning the content-module observable.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ContentModulesBean


import okhttp3.RequestBody

import rx.Observable

internal class SingleChoiceSubmitCall(val requestBody: RequestBody) : Function0<Observable<out ContentModulesBean>> {
    override fun invoke(): Observable<out ContentModulesBean> {
        return QualeVioApi.endpoints.submitQuickPollResponse(requestBody)
    }
}
