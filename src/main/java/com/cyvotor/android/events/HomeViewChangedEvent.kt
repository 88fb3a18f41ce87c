package com.cyvotor.android.events

/**
 * Has no fields; posted when a home tab or screen comes into view.
 */
class HomeViewChangedEvent
