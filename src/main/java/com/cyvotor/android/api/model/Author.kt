package com.cyvotor.android.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * A member as the server sends it (comment and content authors, the logged-in user). Gson and
 * Jackson both fill it; keys missing here are skipped. birthDate is epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Author : Serializable {
    var id: Int? = null
    var username: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var avatar: String? = null
    var gender: String? = null
    var birthDate: Long? = null
    var mobileDigits: String? = null
    var isMember: Boolean? = null
}
