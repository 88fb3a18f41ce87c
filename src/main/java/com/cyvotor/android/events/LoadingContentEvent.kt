package com.cyvotor.android.events

/**
 * Shows or hides the toolbar progress while content loads.
 */
class LoadingContentEvent(val isLoading: Boolean)
