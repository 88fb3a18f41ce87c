package com.cyvotor.android.events

/**
 * Has no fields; posted after a reward is redeemed so reward lists reload.
 */
class RedeemedRewardEvent
