package com.cyvotor.android.api.model

enum class RewardStatus  {

    AUTHORIZED,
    /**
     * redeem process has been initiated.
     */
    INITIATED,
    IN_PROGRESS,
    /**
     * redeem has been fulfilled.
     */
    COMPLETED,
    FAILED}
