/*
 * States a reward can be in, named with lowercase constants.
 */
package com.cyvotor.android.api.model

enum class RewardAvailability {
    locked, available, redeemable, deleted,pending
}
