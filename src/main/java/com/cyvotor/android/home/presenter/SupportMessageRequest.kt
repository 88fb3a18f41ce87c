/*
 * Posts a support message with the subject and body given at construction when invoked.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import rx.Observable

/**
 * Both values are fixed when the object is built, so each message needs its own instance.
 */
internal class SupportMessageRequest(private val subject: String,
                                     private val message: String) : () -> Observable<ApiResponse<Any>> {
    override fun invoke(): Observable<ApiResponse<Any>> {
        return QualeVioApi.endpoints.postSupportMessage(subject, message)
    }

}
