/*
 * Fetches the list of support subjects, the response type whose first subject
 * SupportSubjectsHandler reads.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.SupportSubjects
import rx.Observable

internal object SupportSubjectsRequest : () -> Observable<ApiResponse<SupportSubjects>> {
    override fun invoke(): Observable<ApiResponse<SupportSubjects>> {
        return QualeVioApi.endpoints.getSupportSubjects()
    }

}
