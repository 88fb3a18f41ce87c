/*
 * Classifies files by kind, with OTHER as the value for anything outside the listed kinds.
 */
package com.cyvotor.android.api.model

enum class FileType {
    IMAGE,
    VIDEO,
    AUDIO,
    WORD,
    POWERPOINT,
    EXCEL,
    PDF,
    TEXT,
    EMBED,
    ZIP,
    OTHER
}
