/*
 * Stands in as an idling resource manager until the real one is connected, forwarding each call to
 * it once connected. Before connectRealManager runs, started action names and weakly held OkHttp
 * clients are buffered. Then they are replayed to the real manager and the buffers are emptied.
 * Every method reads or writes the shared state under one lock.
 */
package com.cyvotor.android.test

import java.lang.ref.WeakReference

import okhttp3.OkHttpClient

object IdlingResourceManagerInterface : IdlingResourceManager {

    override fun onStartAsyncAction(name: String) {
        synchronized(lock) {
            if (manager != null)
                manager!!.onStartAsyncAction(name)
            else
                beganActions.add(name)
        }
    }

    override fun onEndAsyncAction(name: String) {
        synchronized(lock) {
            if (manager != null)
                manager!!.onEndAsyncAction(name)
            else
                beganActions.remove(name)
        }
    }

    override fun registerIdlingResourceFor(httpClient: OkHttpClient) {
        synchronized(lock) {
            if (manager != null)
                manager!!.registerIdlingResourceFor(httpClient)
            else
                httpClients.add(WeakReference<OkHttpClient>(httpClient))
        }
    }

    private var manager: IdlingResourceManager? = null

    public fun connectRealManager(realManager: IdlingResourceManager) {
        synchronized(lock) {
            // Setting the manager and draining the buffers inside the same lock means no
            // concurrent call can add to a buffer after it has been replayed.
            manager = realManager
            for (name in beganActions)
                realManager.onStartAsyncAction(name)
            beganActions.clear()
            for (httpClientWk in httpClients) {
                val httpClient = httpClientWk.get()
                if (httpClient != null) {
                    realManager.registerIdlingResourceFor(httpClient)
                }
            }
            httpClients.clear()
        }
    }

    private val lock: Any = Any()
    private val beganActions: MutableList<String> = ArrayList()
    private val httpClients: MutableList<WeakReference<OkHttpClient>> = ArrayList()
}
