package com.cyvotor.android.events

/**
 * Dispatched when the removing of attachment is being initialized.
 */
class RemoveAttachmentEvent
