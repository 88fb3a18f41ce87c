/*
 * Calls the same getAlerts endpoint as PostLoginAlertsRequest, exposed under a separate object
 * with the same function type.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Alert
import com.cyvotor.android.api.model.ApiResponse
import rx.Observable

internal object PostLoginAlertsSource : () -> Observable<ApiResponse<Alert>> {
    override fun invoke(): Observable<ApiResponse<Alert>> {
        return QualeVioApi.endpoints.getAlerts()
    }

}
