/*
 * Declares the contract for tracking named asynchronous actions and registering OkHttp clients.
 */
package com.cyvotor.android.test

import okhttp3.OkHttpClient

interface IdlingResourceManager {

    fun onStartAsyncAction(name: String)
    fun onEndAsyncAction(name: String)

    fun registerIdlingResourceFor(httpClient: OkHttpClient)
}
