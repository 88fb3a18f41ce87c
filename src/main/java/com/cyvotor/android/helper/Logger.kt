package com.cyvotor.android.helper

import android.util.Log

/** The app's log: tagged messages and errors to Android's log. */
class Logger {
    companion object {
        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }

        fun e(tag: String, t: Throwable) {
            Log.e(tag, t.message, t)
        }
    }
}
