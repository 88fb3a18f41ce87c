/*
 * Holds one nullable token string.
 */
package com.cyvotor.android.api.model

class SecretToken {
    var token: String? = null
}
