/*
 * Lists the values a NotificationBean type can take, covering content, uploaded files, comments,
 * rewards, unlocks and flags. Ordinals follow declaration order, so inserting a constant in the
 * middle shifts every later ordinal.
 */
package com.cyvotor.android.api.model

enum class NotificationType {
    CONTENT,
    CONTENT_LIKE,
    CONTENT_RATING,
    CONTENT_COMMENT,
    CONTENT_COMMENT_LIKE,
    CONTENT_UPLOAD,
    UPLOADED_FILE_LIKE,
    UPLOADED_FILE_RATING,
    UPLOADED_FILE_COMMENT,
    UPLOADED_FILE_COMMENT_LIKE,
    QUEST_REWARD_AUTHORIZATION,
    UNLOCK_GEO_LOCATION,
    CONTENTS,
    SURVEYS,
    UPLOADS,
    COMMENT,
    VOTINGS,
    FOLLOWINGS,
    FLAGS,
    //survey response
    SURVEY_RESPONSE,
    //upload comment
    COMMENT_UPLOAD,
    //flags
    CONTENT_FLAG,
    UPLOADED_FILE_FLAG,
    CONTENT_COMMENT_FLAG,
    USER_AVATAR,
    UPLOADED_FILE_COMMENT_FLAG
}
