/*
 * Supplies a Picasso instance whose OkHttp client attaches API session cookies and a User-Agent
 * header, and installs it as the global Picasso singleton on first use. with() builds the client
 * only while hasCustomPicassoSingletonInstanceSet is false. After a successful install, every call
 * returns Picasso.with(context). If another singleton already exists, it is returned and the flag
 * stays false, so later calls try again. The cookie interceptor reads ConfigHelper.baseUrl on each
 * request, so a changed dynamic URL applies without rebuilding.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.cyvotor.android.helper

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.cyvotor.android.api.QualeVioApi
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.net.HttpCookie
import java.net.URI
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object CustomPicasso {

    private val LOG_TAG = CustomPicasso::class.java.simpleName

    private var hasCustomPicassoSingletonInstanceSet = false

    fun with(context: Context?): Picasso {

        return if (hasCustomPicassoSingletonInstanceSet) {
            Picasso.with(context)
        } else {
            try {
                // The catch treats IllegalStateException as an existing singleton and falls back
                // to it.
                Picasso.setSingletonInstance(null)
            } catch (e: IllegalStateException) {
                Log.w(LOG_TAG, "-> Default singleton instance already present so CustomPicasso singleton cannot be set. Use CustomPicasso.getNewInstance() now.")
                return Picasso.with(context)
            }

            //Create okHttpClient with cookie
            val okHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor(Interceptor { chain ->
                    val original = chain.request()
                    // Cookies are added only for requests whose host matches the current API host;
                    // requests to other hosts pass through unchanged.
                    if (!isApiHost(original.url().host())) {
                        return@Interceptor chain.proceed(original)
                    }
                    val requestBuilder = original.newBuilder()

                    val validCookies: MutableList<HttpCookie> =
                        ArrayList()
                    for (cookie in QualeVioApi.getCookiesStore()!!.getCookies()) {
                        // Keeps a cookie when its domain is a substring of the baseUrl text.
                        if (ConfigHelper.baseUrl.contains(cookie.domain)) {
                            validCookies.add(cookie)
                        }
                    }

                    // Joins the cookies' string forms with ";", e.g. two cookies give "a=1;b=2".
                    val stringCookies = TextUtils.join(";", validCookies)
                    val request = requestBuilder
                        .addHeader("Cookie", stringCookies)
                        .build()

                    chain.proceed(request)
                })
                .addInterceptor(RequestInterceptor())
                .build()


            val picassoCustom = Picasso.Builder(context)
                .downloader(
                    OkHttp3Downloader(
                        okHttpClient
                    )
                )
                .build()


            Picasso.setSingletonInstance(picassoCustom)
            Log.w(LOG_TAG, "-> CustomPicasso singleton set to Picasso singleton. In case if you need Picasso singleton in future then use Picasso.Builder()")
            hasCustomPicassoSingletonInstanceSet = true
            picassoCustom
        }

    }

    private fun isApiHost(host: String): Boolean {
        return try {
            // Case-insensitive host match; a baseUrl that fails to parse yields false, so no
            // cookies are sent.
            host.equals(URI(ConfigHelper.baseUrl).host, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    class RequestInterceptor : okhttp3.Interceptor {

        /**
         * Runs after the cookie interceptor and adds the User-Agent to every request, API host or
         * not.
         */
        override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
            val original = chain.request()
            val requestBuilder = original.newBuilder()
                .addHeader("User-Agent", QualeVioApi.getUserAgent())

            return chain.proceed(requestBuilder.build())
        }
    }
}
