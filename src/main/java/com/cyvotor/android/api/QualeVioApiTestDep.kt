/*
 * Lets tests send HTTP calls to local stub servers and track client activity. One shared
 * interceptor is added to an OkHttpClient builder through addTestInterceptor.
 * addHostToStubPortMapping registers host-to-port entries that the interceptor reads on each
 * request, so mappings still apply when added after the client is built. addClient registers the
 * built client with the idling resource manager.
 */
package com.cyvotor.android.api

import android.util.Log

import com.cyvotor.android.test.IdlingResourceManagerInterface

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Static helper to provide service stubbing and client idling resource management for tests.
 */
object QualeVioApiTestDep {

    private val testInterceptor = HostMappingInterceptor()

    fun addTestInterceptor(httpClient: OkHttpClient.Builder) {
        httpClient.interceptors().add(testInterceptor)
    }

    fun addClient(httpClient: OkHttpClient) {
        IdlingResourceManagerInterface.registerIdlingResourceFor(httpClient)
    }

    fun addHostToStubPortMapping(from: String, toPort: Int) {
        testInterceptor.addHostToStubPortMapping(from, toPort)
    }

    private class HostMappingInterceptor : Interceptor {
        private val lock = Object()
        private val map = HashMap<String, Int>()

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val url = request.url
            // The lookup holds the same lock as the mapping writes, since entries may be added
            // while requests run.
            val port: Int? = synchronized(lock) {
                map[url.host]
            }

            if (port != null) {
                val newUrl = url.newBuilder()
                    .scheme("http")
                    .host("127.0.0.1")
                    .port(port)
                    .build()
                request = request.newBuilder().url(newUrl).build()
            } else {
                Log.w("HostMappingInterceptor", "$url is served from the real host")
            }

            return chain.proceed(request)
        }

        fun addHostToStubPortMapping(from: String, toPort: Int) {
            synchronized(lock) {
                map[from] = toPort
            }
        }
    }
}
