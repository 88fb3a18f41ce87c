package com.cyvotor.android.events

/**
 * Tells running uploads whether the member cancelled them.
 */
class CancelUploadEvent(val isCancelled: Boolean)
