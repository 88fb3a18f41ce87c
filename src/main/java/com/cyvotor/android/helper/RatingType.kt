/*
 * Declares the first three constants of LikeType, without Comment.
 */
package com.cyvotor.android.helper

enum class RatingType {
    User_Activity,
    Mod_Activity,
    Attachment,
}
