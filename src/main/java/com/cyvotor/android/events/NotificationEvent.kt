package com.cyvotor.android.events

import com.cyvotor.android.api.model.Notification

/**
 * Carries the loaded notifications, or null when loading failed.
 */
class NotificationEvent(val notification: Notification?)
