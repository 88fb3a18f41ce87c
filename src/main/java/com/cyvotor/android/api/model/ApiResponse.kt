/*
 * Generic wrapper for an API reply: error flags and details, a typed data payload and an optional
 * uploaded file. toString renders the whole object as JSON with a new Gson instance.
 */
package com.cyvotor.android.api.model

import com.google.gson.GsonBuilder

/**
 * Defines fields received in an API response
 */
class ApiResponse<T> {
    var success: Boolean? = null
    var error: Boolean = false
    var errorType: String? = null
    var errorCode: Int? = null
    var errorMessage: String? = null
    var data: T? = null
        /**
         * data can be set only inside this class; callers read it.
         */
        private set
    var uploadedFile: UploadFile? = null

    override fun toString(): String {
        return GsonBuilder().create().toJson(this)
    }
}
