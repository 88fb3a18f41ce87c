/*
 * Wraps the user-account endpoint call as a no-argument function returning its Observable, in the
 * same shape as the requests passed to QualeVioApi.run in this package.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.AccountSettingsBean
import com.cyvotor.android.api.model.ApiResponse
import rx.Observable

/**
 * As an object, one shared instance serves every caller, and invoke calls the endpoint again on
 * each use.
 */
internal object PostLoginAccountRequest : () -> Observable<ApiResponse<AccountSettingsBean>> {
    override fun invoke(): Observable<ApiResponse<AccountSettingsBean>> {
        return QualeVioApi.endpoints.getUserAccount()
    }
}
