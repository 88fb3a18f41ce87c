/*
 * Seven nullable strings; zip is held as text, so leading zeros and letters are kept.
 */
package com.cyvotor.android.api.model

/**
 * The member's shipping address for rewards.
 */
class RewardUserInfo {
    var firstName: String? = null
    var lastName: String? = null
    var addressLine1: String? = null
    var addressLine2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
}
