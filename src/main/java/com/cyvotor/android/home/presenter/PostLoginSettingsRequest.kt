/*
 * Sends the post-login call and passes the screen width and height kept in FCApp.
 */
package com.cyvotor.android.home.presenter

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.PostLogin
import rx.Observable

internal object PostLoginSettingsRequest : () -> Observable<ApiResponse<PostLogin>> {
    override fun invoke(): Observable<ApiResponse<PostLogin>> {
        // The !! operators throw a NullPointerException if either screen size is still null, so
        // both values must be set before invoke runs.
        return QualeVioApi.endpoints.postLogin(FCApp.screenWidth!!, FCApp.screenHeight!!)
    }
}
