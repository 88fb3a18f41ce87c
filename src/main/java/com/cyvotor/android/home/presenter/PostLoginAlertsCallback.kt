/*
 * Handles an alerts response as a function object; invoke takes the response and returns without
 * reading it.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.api.model.Alert
import com.cyvotor.android.api.model.ApiResponse

internal object PostLoginAlertsCallback : (ApiResponse<Alert>) -> Unit {
    override fun invoke(response: ApiResponse<Alert>) {
    }
}
