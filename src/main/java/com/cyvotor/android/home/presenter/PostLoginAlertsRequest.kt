/*
 * Wraps the alerts endpoint call as a no-argument function returning its Observable.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Alert
import com.cyvotor.android.api.model.ApiResponse
import rx.Observable

/**
 * The endpoint is called again each time invoke runs; nothing is cached in this object.
 */
internal object PostLoginAlertsRequest : () -> Observable<ApiResponse<Alert>> {
    override fun invoke(): Observable<ApiResponse<Alert>> {
        return QualeVioApi.endpoints.getAlerts()
    }
}
