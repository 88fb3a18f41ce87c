/*
 * Has no fields, so instances differ from other classes only by their type.
 */
package com.cyvotor.android.events

class PostedAttachmentEvent
