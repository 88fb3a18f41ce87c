/*
 * Data class with a community's name, id, email and password, its URLs, active flag and icon,
 * compared by value over all fields.
 */
package com.cyvotor.android.api.model

data class Community(
    var name: String? = null,
    var id: Int? = 0,
    var email: String? = null,
    var password: String? = null,
    var baseUrl: String? = null,
    var active: Boolean? = null,
    var webUrl: String? = null,
    var icon: Int? = null
)
