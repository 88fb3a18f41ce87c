/*
 * An address counts as set only when addressLine1, city, firstName and lastName are all non-null,
 * and empty strings still pass.
 */
package com.cyvotor.android.helper

import com.cyvotor.android.api.model.RewardUserInfo

/**
 * helper class for rewardUserInfo model
 */
class RewardUserInfoHelper {
    companion object {
        fun isAddressSet(rewardUserInfo: RewardUserInfo): Boolean {
            return rewardUserInfo.addressLine1 != null && rewardUserInfo.city != null && rewardUserInfo.firstName != null
                    && rewardUserInfo.lastName != null
        }
    }
}
