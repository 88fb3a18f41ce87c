/*
 * Lists the fixed set of description block kinds, from basic HTML through external studies.
 */
package com.cyvotor.android.api.model

enum class DescriptionBlockType {
    BASIC_HTML,
    FILE,
    SURVEY,
    EVENT,
    OVERLAY,
    INTERVIEW,
    FOCUS_GROUP,
    EXTERNAL_STUDY
}
