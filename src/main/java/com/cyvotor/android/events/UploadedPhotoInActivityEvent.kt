package com.cyvotor.android.events

/**
 * Posted when a photo upload into an activity starts (true) or ends (false).
 */
class UploadedPhotoInActivityEvent(val isUploading: Boolean)
