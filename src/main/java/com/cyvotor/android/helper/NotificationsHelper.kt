/*
 * Builds the styled one-line texts for notifications from a NotificationBean.
 * getMyActivityFormatted picks a string resource by notification type, fills it with String.format
 * from the bean's fields, and passes the result through boldSubString calls for chosen fields.
 * getMyNotificationFormatted reuses that text and reshapes it into a sentence that starts with the
 * acting user's name. Both read resources through FCApp.application, so it must be set before
 * either is called. Some branches also compare author names with MyPreferences.getUserName().
 */
package com.cyvotor.android.helper

import android.text.SpannableStringBuilder
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.NotificationBean
import com.cyvotor.android.api.model.NotificationType
import com.cyvotor.android.library.R
import java.util.Locale

/**
 * Has no instance state; both functions live in the companion object, so callers use them as
 * NotificationsHelper.getMyActivityFormatted(...) without an instance.
 */
class NotificationsHelper {
    companion object {
        // Rewrites the "my activity" text into a notification line prefixed with the acting user's name
        fun getMyNotificationFormatted(notification: NotificationBean): SpannableStringBuilder? {
            // Null when the notification type has no branch below; every later step then uses a
            // safe call, so null is returned unchanged.
            var ssb = getMyActivityFormatted(notification)
            // Expects at least one character of text. The first character is cut off here and put
            // back lowercased at the insert below, so the activity sentence can follow a name
            // mid-sentence.
            val first = ssb?.subSequence(0, 1)?.toString()
            ssb?.delete(0, 1)
            // Runs after the first character is removed, so a "You" at the very start has become
            // "ou" and is not found. Only a later, case-sensitive "You" matches, and only its
            // first occurrence.
            val you = ssb?.indexOf("You")
            if (you != null && you > -1) {
                // Three characters become four, so every later span and index moves right by 1.
                ssb?.replace(you, you + 3, "your")
                unBoldSubString(ssb, "your")
            }
            // Locale.getDefault() makes this lowercasing depend on the device locale, so the same
            // letter can lowercase differently on different devices.
            ssb?.insert(0, first?.lowercase(Locale.getDefault()))
            // Inserted at 0 after the lowercased letter, so the name ends up in front. Example:
            // "Liked Trip" becomes "iked Trip", then "liked Trip", then "alice liked Trip". A
            // missing actor or username gives an empty string, leaving only a leading space.
            ssb?.insert(
                0,
                notification.actionUser?.username.orEmpty() + " "
            )
            return ssb
        }

        /**
         * Returns a builder with the type's sentence, or null for any type without a branch. Every
         * branch formats a resource string with positional values from the bean. It then passes
         * the builder through boldSubString once per highlighted value, feeding each call's result
         * into the next.
         */
        fun getMyActivityFormatted(notification: NotificationBean): SpannableStringBuilder? {


            // Each branch returns directly, so branch order does not matter. Only the else branch
            // yields null.
            when (notification.type) {

                NotificationType.CONTENT_COMMENT -> {

                    // A non-null contentModuleTitle selects the wording that names a module;
                    // otherwise the shorter wording without a module is used.
                    return if (notification.contentModuleTitle != null) {

                        // A parentId above 0 marks a reply (top-level comments have 0). The parent comment's author username
                        // must then be present, or the `!!` throws.
                        if ((notification.contentComment?.parentId ?: 0) > 0) {
                            // The replied wording takes the parent comment author's name and the
                            // content title; the name passes through StringsHelper.getUserName
                            // first.
                            val userName: String =
                                StringsHelper.getUserName(notification.parentComment?.author?.username!!)
                            val myActivity =
                                String.format(
                                    FCApp.application!!.getString(
                                        R.string.my_activity_replied
                                    ),
                                    userName,
                                    notification.contentTitle
                                )
                            // The inner call handles contentTitle and the outer call handles
                            // contentModuleTitle. The outer call receives the builder returned by
                            // the inner one.
                            boldSubString(
                                boldSubString(
                                    SpannableStringBuilder(myActivity),
                                    notification.contentTitle
                                ),
                                notification.contentModuleTitle
                            )
                        } else {
                            // The member-forum wording gets two values in order: content title,
                            // then module title.
                            val myActivity =
                                String.format(
                                    FCApp.application!!.getString(R.string.my_activity_member_forum_commented),
                                    notification.contentTitle, notification.contentModuleTitle
                                )
                            boldSubString(
                                boldSubString(
                                    SpannableStringBuilder(myActivity),
                                    notification.contentTitle
                                ), notification.contentModuleTitle
                            )
                        }

                    } else {

                        // Same reply test as above for content without a module title; here the
                        // parent comment author's username must also be present, or the `!!`
                        // throws.
                        if ((notification.contentComment?.parentId ?: 0) > 0) {
                            val userName: String =
                                StringsHelper.getUserName(notification.parentComment?.author?.username!!)
                            val myActivity =
                                String.format(
                                    FCApp.application!!.getString(
                                        R.string.my_activity_replied
                                    ),
                                    userName,
                                    notification.contentTitle
                                )
                            // Only the content title is passed to boldSubString, as no module
                            // title exists in this branch.
                            boldSubString(
                                SpannableStringBuilder(myActivity), notification.contentTitle
                            )
                        } else {
                            val myActivity =
                                String.format(
                                    FCApp.application!!.getString(
                                        R.string.my_activity_commented
                                    ),
                                    notification.contentTitle
                                )
                            boldSubString(
                                SpannableStringBuilder(myActivity), notification.contentTitle
                            )
                        }
                    }
                }

                NotificationType.CONTENT_COMMENT_LIKE -> {
                    // If the comment's author matches the stored user name, the R.string.you text
                    // is used. Any other author gets "'s" appended, as in "bob's". With no
                    // comment, the literal "user" is used. If a comment exists but its author
                    // username is null while a stored name exists, the `!!` throws.
                    val username = if (notification.contentComment != null) {
                        if (notification.contentComment?.author?.username == MyPreferences.getUserName())
                            FCApp.application!!.getString(R.string.you)
                        else notification.contentComment?.author?.username!! + "'s"
                    } else "user"

                    val myActivity = String.format(
                        FCApp.application!!.getString(R.string.my_activity_liked_comment),
                        username,
                        notification.contentTitle
                    )
                    // The username value, including any "'s", is the first text handed to
                    // boldSubString, then the content title.
                    return boldSubString(
                        boldSubString(SpannableStringBuilder(myActivity), username),
                        notification.contentTitle
                    )
                }

                // Same author check and fallback as for a comment like; only the flagged-comment
                // resource differs.
                NotificationType.CONTENT_COMMENT_FLAG -> {
                    val username = if (notification.contentComment != null) {
                        if (notification.contentComment?.author?.username == MyPreferences.getUserName())
                            FCApp.application!!.getString(R.string.you)
                        else notification.contentComment?.author?.username!! + "'s"
                    } else "user"

                    val myActivity = String.format(
                        FCApp.application!!.getString(R.string.my_activity_flagged_comment),
                        username,
                        notification.contentTitle
                    )
                    return boldSubString(
                        boldSubString(SpannableStringBuilder(myActivity), username),
                        notification.contentTitle
                    )
                }

                // Only the content title fills the template and is highlighted.
                NotificationType.CONTENT_FLAG -> {
                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_flagged),
                            notification.contentTitle
                        )
                    return boldSubString(
                        SpannableStringBuilder(myActivity), notification.contentTitle
                    )
                }

                NotificationType.CONTENT_LIKE -> {
                    // Chooses between the forum wording, which also gets the module title, and the
                    // plain liked wording.
                    if (notification.contentModuleTitle != null) {
                        val myActivity = String.format(
                            FCApp.application!!.getString(R.string.my_activity_member_forum_liked),
                            notification.contentTitle,
                            notification.contentModuleTitle
                        )
                        return boldSubString(
                            boldSubString(SpannableStringBuilder(myActivity), notification.contentTitle),
                            notification.contentModuleTitle
                        )
                    } else {
                        val myActivity = String.format(
                            FCApp.application!!.getString(R.string.my_activity_liked),
                            notification.contentTitle
                        )
                        return boldSubString(
                            SpannableStringBuilder(myActivity), notification.contentTitle
                        )
                    }
                }

                NotificationType.CONTENT_RATING -> {
                    // Passes contentTitle twice with the score between; which arguments appear
                    // depends on the resource's format specifiers.
                    val myActivity = String.format(
                        FCApp.application!!.getString(R.string.my_activity_member_forum_rated),
                        notification.contentTitle,
                        notification.contentRatedScore,
                        notification.contentTitle
                    )
                    // The score is highlighted by its toString() text, which must match how
                    // String.format rendered it for the search to match. The title is passed
                    // twice, before and after the score.
                    return boldSubString(
                        boldSubString(
                            boldSubString(
                                SpannableStringBuilder(myActivity),
                                notification.contentTitle
                            ), notification.contentRatedScore.toString()
                        ), notification.contentTitle
                    )
                }

                NotificationType.CONTENT_UPLOAD -> {
                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_content_upload),
                            notification.contentTitle
                        )
                    return boldSubString(
                        SpannableStringBuilder(myActivity),
                        notification.contentTitle
                    )
                }

                // The only branch with no format arguments, and its builder is returned without
                // any boldSubString call.
                NotificationType.USER_AVATAR -> {
                    val myActivity =
                        FCApp.application!!.getString(R.string.my_activity_upload_avatar)
                    return SpannableStringBuilder(myActivity)
                }

                NotificationType.CONTENT -> {
                    // Unlike the comment and like branches, there is no check on
                    // contentModuleTitle here, so a null value is still passed to both
                    // String.format and boldSubString.
                    val myActivity = String.format(
                        FCApp.application!!.getString(R.string.my_activity_member_forum_posted),
                        notification.contentTitle, notification.contentModuleTitle
                    )
                    return boldSubString(
                        boldSubString(SpannableStringBuilder(myActivity), notification.contentTitle),
                        notification.contentModuleTitle
                    )
                }

                NotificationType.UPLOADED_FILE_FLAG -> {
                    val myActivity = String.format(
                        FCApp.application!!.getString(R.string.my_activity_flagged_file),
                        notification.contentTitle
                    )

                    return boldSubString(
                        SpannableStringBuilder(myActivity),
                        notification.contentTitle
                    )
                }

                NotificationType.UPLOADED_FILE_COMMENT_FLAG -> {

                    // Uses the attachment's uploader rather than a comment author. The fallback
                    // here is "user's", while the like variant below falls back to "user".
                    val username = if (notification.attachment != null) {
                        if (notification.attachment?.user?.username == MyPreferences.getUserName())
                            FCApp.application!!.getString(R.string.you)
                        else notification.attachment?.user?.username!! + "'s"
                    } else "user's"

                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_uploaded_file_comment_flag),
                            username,
                            notification.contentTitle
                        )
                    return boldSubString(
                        boldSubString(SpannableStringBuilder(myActivity), username),
                        notification.contentTitle
                    )
                }

                NotificationType.UPLOADED_FILE_RATING -> {
                    // The score is the first format argument here, before the title, the reverse
                    // of the content rating case.
                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_rated_file),
                            notification.attachmentRatedScore,
                            notification.contentTitle
                        )
                    return boldSubString(
                        boldSubString(
                            SpannableStringBuilder(myActivity),
                            notification.attachmentRatedScore.toString()
                        ), notification.contentTitle
                    )
                }

                NotificationType.UPLOADED_FILE_LIKE -> {
                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_liked_file),
                            notification.contentTitle
                        )
                    return boldSubString(
                        SpannableStringBuilder(myActivity), notification.contentTitle
                    )
                }

                NotificationType.UPLOADED_FILE_COMMENT_LIKE -> {

                    // Same uploader check as the file-comment flag case. With no attachment, the
                    // fallback is "user" without the possessive.
                    val username = if (notification.attachment != null) {
                        if (notification.attachment?.user?.username == MyPreferences.getUserName())
                            FCApp.application!!.getString(R.string.you)
                        else notification.attachment?.user?.username!! + "'s"
                    } else "user"

                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_uploaded_file_comment),
                            username,
                            notification.contentTitle
                        )

                    return boldSubString(
                        boldSubString(SpannableStringBuilder(myActivity), username),
                        notification.contentTitle
                    )
                }

                NotificationType.UPLOADED_FILE_COMMENT -> {
                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_commented_file),
                            notification.contentTitle
                        )
                    return boldSubString(
                        SpannableStringBuilder(myActivity),
                        notification.contentTitle
                    )
                }

                NotificationType.UNLOCK_GEO_LOCATION -> {
                    // unlockedModuleType fills the second slot and is highlighted through its
                    // toString() text.
                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_member_unlocked_activity),
                            notification.contentTitle,
                            notification.unlockedModuleType
                        )
                    return boldSubString(
                        boldSubString(
                            SpannableStringBuilder(myActivity),
                            notification.contentTitle
                        ), notification.unlockedModuleType.toString()
                    )
                }

                NotificationType.COMMENT_UPLOAD -> {
                    val myActivity = String.format(
                        FCApp.application!!.getString(R.string.my_activity_upload),
                        notification.contentTitle
                    )
                    return boldSubString(
                        SpannableStringBuilder(myActivity), notification.contentTitle
                    )
                }

                NotificationType.SURVEY_RESPONSE -> {
                    // The survey name comes before the content title in the format arguments. For
                    // the highlighting, the title goes first and surveyName.toString() second.
                    val myActivity =
                        String.format(
                            FCApp.application!!.getString(R.string.my_activity_completed_survey),
                            notification.surveyName,
                            notification.contentTitle
                        )
                    return boldSubString(
                        boldSubString(
                            SpannableStringBuilder(myActivity),
                            notification.contentTitle
                        ), notification.surveyName.toString()
                    )
                }

                else -> return null
            }
        }
    }
}
