/*
 * Retrofit endpoint that sends a GET to a full URL given at call time.
 */
package com.cyvotor.android.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface RedirectUrlEndpoint {
    @GET
    fun getSend(@Url url: String): Call<String>
}
