/*
 * Declares a deserialization target for a JSON object whose keys are fixed uppercase names, each
 * mapped to one nullable String property. The get and set annotations on each property tie it to
 * an exact key. Some Kotlin names differ from their keys in case or spelling, and the annotations
 * keep those readable.
 */
package com.cyvotor.android.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Keys not listed here are skipped during deserialization instead of raising an error; a listed
 * key that is absent leaves its property null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class LabelsBean {

    @get:JsonProperty("TOPICS")
    @set:JsonProperty("TOPICS")
    var TOPICS: String? = null

    @get:JsonProperty("CATEGORIES")
    @set:JsonProperty("CATEGORIES")
    var CATEGORIES: String? = null

    /**
     * Read from "PEOPLE" even though the property name is lowercase.
     */
    @get:JsonProperty("PEOPLE")
    @set:JsonProperty("PEOPLE")
    var people: String? = null

    @get:JsonProperty("ANNOUNCEMENTS")
    @set:JsonProperty("ANNOUNCEMENTS")
    var ANNOUNCEMENTS: String? = null

    @get:JsonProperty("MESSAGES")
    @set:JsonProperty("MESSAGES")
    var MESSAGES: String? = null

    @get:JsonProperty("CONTENT_NEW")
    @set:JsonProperty("CONTENT_NEW")
    var CONTENT_NEW: String? = null

    /**
     * Read from the uppercase "TRENDING" key.
     */
    @get:JsonProperty("TRENDING")
    @set:JsonProperty("TRENDING")
    var trending: String? = null

    @get:JsonProperty("CONTENT_COMPLETED")
    @set:JsonProperty("CONTENT_COMPLETED")
    var CONTENT_COMPLETED: String? = null

    @get:JsonProperty("NOTIFICATIONS")
    @set:JsonProperty("NOTIFICATIONS")
    var NOTIFICATIONS: String? = null

    @get:JsonProperty("USER_CONTENT_MODULES")
    @set:JsonProperty("USER_CONTENT_MODULES")
    var USER_CONTENT_MODULES: String? = null

    @get:JsonProperty("ISSUE_TRACKING")
    @set:JsonProperty("ISSUE_TRACKING")
    var ISSUE_TRACKING: String? = null

    @get:JsonProperty("POINTS_AND_REWARDS")
    @set:JsonProperty("POINTS_AND_REWARDS")
    var POINTS_AND_REWARDS: String? = null

    /**
     * The key is singular "LIVE_CHAT" while the property is plural, so renaming either side breaks
     * the mapping.
     */
    @get:JsonProperty("LIVE_CHAT")
    @set:JsonProperty("LIVE_CHAT")
    var LIVE_CHATS: String? = null
}
