package com.cyvotor.android.helper

import android.os.Handler
import android.os.Looper

/**
 * Helper to post work on the main thread
 *
 */
class MainLooper {
    companion object {

        /**
         * Bound to the main looper, so posts work from any thread.
         */
        val handler: Handler = Handler(Looper.getMainLooper())

        fun runOnMainThread(runnable: Runnable) {
            handler.post(runnable)
        }
    }
}
