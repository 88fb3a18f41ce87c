/*
 * Wraps the subject names as a nullable read-only list.
 */
package com.cyvotor.android.api.model

class SupportSubjects {
    var subjects: List<String>? = null
}
