package com.cyvotor.android.events

/**
 * Has no fields; ends the reply mode that ReplyToUserCommentStartedEvent began.
 */
class ReplyToUserCommentFinishedEvent
