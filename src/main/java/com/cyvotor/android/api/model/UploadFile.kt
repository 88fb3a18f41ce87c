/*
 * Holds only the id of an uploaded file, null until set.
 */
package com.cyvotor.android.api.model

class UploadFile {
    var id: Int? = null
}
