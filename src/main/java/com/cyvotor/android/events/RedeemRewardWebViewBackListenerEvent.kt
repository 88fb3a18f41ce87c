package com.cyvotor.android.events

/**
 * Dispatched when the back button of the redeem rewards web view is clicked.
 */
class RedeemRewardWebViewBackListenerEvent
