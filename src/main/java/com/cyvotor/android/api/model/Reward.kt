/*
 * Data for one reward: its price and currency, display text and links, redemption dates and
 * status, availability and a user expiration value.
 */
package com.cyvotor.android.api.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Because the class is Serializable, whole Reward objects can go through Java serialization,
 * including its nested lists and enums.
 */
class Reward: Serializable {
    var currencySign: String? = null
    var currencyValue: Int = 0
    var title: String? = null
    var redemptionValue: Int = 0
    var lastUpdateDate: String? = null
    var rewardType: String? = null
    var redemptionDates: ArrayList<String>? = null
    var id: String? = null
    var rewardLink: String? = null
    var redemptionStatus: RewardStatus? = null
    var thumbUrl: String? = null
    var description: String? = null
    var availability: RewardAvailability? = null
    var origination: String? = null
    var availabilityMessage: String? = null
    var userExpirationDate: Long = 0
}
