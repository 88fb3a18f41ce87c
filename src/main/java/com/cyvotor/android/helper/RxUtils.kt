/*
 * Runs an Observable on the calling thread and returns its first item, or null after an error, a
 * timeout or an empty completion. Both other functions delegate to the extension.
 */
package com.cyvotor.android.helper

import android.util.Log
import java.util.concurrent.TimeUnit
import rx.Observable

/**
 * Utility helper class for dealing with RxObservables.
 */
object RxUtils {
    private const val TIMEOUT_VERY_SAFE = 3L

    fun <T> Observable<T>.executeBlockingSafely(timeoutSeconds: Long = TIMEOUT_VERY_SAFE, logTag: String = "API"): T {
        return timeout(timeoutSeconds, TimeUnit.SECONDS)
                .onErrorReturn { e ->
                    Log.e(logTag, "Call failed", e)
                    // The TimeoutException raised by timeout also ends up here, so a slow call is
                    // logged and yields null.
                    null
                }
                .defaultIfEmpty(null)
                .toBlocking()
                .first()
    }

    /** The same, called with the observable as the first argument. */
    @JvmName("executeBlockingSafelyOf")
    fun <T> executeBlockingSafely(observable: Observable<T>, timeoutSeconds: Long = TIMEOUT_VERY_SAFE, tag: String = "API"): T {
        return observable.executeBlockingSafely(timeoutSeconds, tag)
    }

    fun <T> Observable<T>.executeBlockingSafelyMainThread(logTag: String = "API"): T {
        return executeBlockingSafely(TIMEOUT_VERY_SAFE, logTag)
    }
}
