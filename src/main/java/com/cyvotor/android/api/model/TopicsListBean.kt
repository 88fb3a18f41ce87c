/*
 * Holds a nullable list of Topic objects and a total count kept as a string.
 */
package com.cyvotor.android.api.model

class TopicsListBean {
    var topics: ArrayList<Topic>? = null

    var totalTopicsCount: String? = null
}
