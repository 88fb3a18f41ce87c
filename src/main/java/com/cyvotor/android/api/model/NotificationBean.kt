/*
 * Describes one notification entry: its type, the acting Author, target content or comment, and
 * optional reward or unlock data. It is Serializable and ignores unknown JSON keys. Its message is
 * reduced from HTML to plain text as it is stored.
 */
package com.cyvotor.android.api.model

import android.text.Html
import android.text.SpannableStringBuilder
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class NotificationBean : Serializable {

    var type: NotificationType? = null
    var actionUser: Author? = null
    var actionDate: Long = 0
    var contentId: Int? = null
    var contentModuleId: Int = 0
    var contentTitle: String? = null
    var contentModuleTitle: String? = null
    var contentComment: Comment? = null
    var parentComment: Comment? = null
    var attachment: Attachment? = null
    var notificationsCount: Int = 0
    var contentRatedScore: Int = 0
    var attachmentRatedScore: Int = 0
    var surveyName: String? = null
    var message: String? = null
        set(message) {
            // The parameter is shadowed by a local var so it can be replaced. Html.fromHtml parses
            // markup and toString keeps only the text, so "<b>Hi</b> &amp; bye" is stored as "Hi &
            // bye". A null message skips parsing and stores null. spanableMessage is not filled in
            // here.
            var message = message
            if (message != null) {
                val messageTmp = Html.fromHtml(message)
                message = messageTmp.toString()
            }

            field = message
        }
    var spanableMessage: SpannableStringBuilder? = null
    var reward: Reward? = null
    var unlockedModuleType: UnlockModuleType? = null

    enum class UnlockModuleType {
        MODULE, CONTENT
    }

    companion object {

        private val serialVersionUID = 1L
    }
}
