package com.cyvotor.android.events

/**
 * Dispatched when the back button of the view rewards web view is clicked.
 */
class ViewRewardWebViewBackListenerEvent
