/*
 * Wraps a Comment and an isEditing flag that defaults to false, and data-class equality compares
 * both.
 */
package com.cyvotor.android.events

import com.cyvotor.android.api.model.Comment

data class EditCommentEvent(var comment: Comment, var isEditing: Boolean = false)
