/*
 * Logs whether a support-message post succeeded.
 */
package com.cyvotor.android.home.presenter

import android.util.Log
import com.cyvotor.android.api.model.ApiResponse

internal object SupportMessageResponseLogger : (ApiResponse<Any>) -> Unit {
    override fun invoke(response: ApiResponse<Any>) {
        // Only the success flag is logged; the response data is ignored.
        Log.i("Post Support Message", "success: ${response.success}")
    }

}
