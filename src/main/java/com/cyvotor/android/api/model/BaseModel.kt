/*
 * Open base whose toString renders the subclass instance as JSON, building a new Gson on each
 * call.
 */
package com.cyvotor.android.api.model

import com.google.gson.GsonBuilder

open class BaseModel {
    override fun toString(): String {
        return GsonBuilder().create().toJson(this)
    }
}
