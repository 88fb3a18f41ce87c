/*
 * Wraps a single nullable Author in user, null until assigned.
 */
package com.cyvotor.android.api.model

class Login {

    var user: Author? = null
}
