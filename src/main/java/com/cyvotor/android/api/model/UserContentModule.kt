/*
 * Wraps a single nullable Content object under userContent.
 */
package com.cyvotor.android.api.model

class UserContentModule {
    var userContent: Content? = null
}
