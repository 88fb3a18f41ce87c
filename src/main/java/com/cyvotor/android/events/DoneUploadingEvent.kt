/*
 * Has no fields, so only its class type tells instances apart.
 */
package com.cyvotor.android.events

class DoneUploadingEvent
