/*
 * Wraps a SecretToken under a secretToken field, adding one level of nesting.
 */
package com.cyvotor.android.api.model

class SecretTokenWrapper {
    var secretToken: SecretToken? = null
}
