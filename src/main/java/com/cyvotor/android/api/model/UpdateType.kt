/*
 * Lists three kinds of update: MOBILE, PASSWORD and EMAIL.
 */
package com.cyvotor.android.api.model

enum class UpdateType {
    MOBILE,
    PASSWORD,
    EMAIL
}
