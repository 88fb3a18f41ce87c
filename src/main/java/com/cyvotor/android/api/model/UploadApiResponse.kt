/*
 * Holds an error flag and an optional UploadFile; toString renders this object as JSON through
 * Gson.
 */
package com.cyvotor.android.api.model

import com.google.gson.GsonBuilder

class UploadApiResponse {

    var error: Boolean = false

    var uploadedFile: UploadFile? = null

    override fun toString(): String {
        return GsonBuilder().create().toJson(this)
    }
}
