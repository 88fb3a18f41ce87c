/*
 * Builds analytics event properties as key/value pairs and groups them into lists for particular
 * screens and actions. EventProperty is a mutable Map.Entry whose key is one of the string
 * constants in the companion object. Each builder function makes a new list, adds entries in a
 * fixed order, and skips some entries when an optional input is null. The builders keep no state
 * between calls; only getSuperProperties reads application-wide values, from FCApp and
 * MyPreferences.
 */
package com.cyvotor.android.analytics

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentBean
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.api.model.MemberForumDetail
import com.cyvotor.android.api.model.Notification
import com.cyvotor.android.api.model.PushNotification
import com.cyvotor.android.api.model.Reward
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.helper.AttachmentDestination
import com.cyvotor.android.helper.CommentType
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.GalleryType
import com.cyvotor.android.helper.LikeType
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.PreLoginSlideActionType
import com.cyvotor.android.helper.RatingType
import com.cyvotor.android.helper.SortType
import com.cyvotor.android.helper.WebViewType
import com.cyvotor.android.library.R

import java.util.Calendar
import java.util.Date

/**
 * Implements the read-only Map.Entry, so callers can treat a list of these as map entries, while
 * the var value still lets the value be replaced after construction. Values are stored as given,
 * which can be null, a String, a number, a Boolean, a Date or an enum.
 */
class EventProperty(override val key: String, override var value: Any?) : Map.Entry<String, Any?> {

    /**
     * A Kotlin var value already produces a JVM method setValue(Object), so a function with the
     * same JVM signature would clash; the annotation publishes this one to Java as setValueTo. The
     * parameter is non-null, so this function cannot reset the value to null. It returns the new
     * value, not the previous one as java.util.Map.Entry.setValue does.
     */
    @JvmName("setValueTo")
    fun setValue(value: Any): Any {
        this.value = value
        return value
    }

    /**
     * The strings below are the keys actually sent with events. They are plain vals rather than
     * const, but changing a string still changes the emitted key.
     */
    companion object {

        /* Properties names */

        //Shared- General
        val ERROR_LOGIN_TYPE = "Error_Login_Type"

        val EMAIL = "Email"
        val IS_READ_ONLY = "Is_Read_Only"
        val POINTS = "Points"
        val GENDER = "Gender"
        val AGE = "Age"
        val USERNAME = "Username"
        val USER_ID = "User_Id"
        val ROLE = "Role"
        val PUSH_NOTIFICATION_TYPE = "Push_Notification_Type"
        val TIME_RECEIVED = "Time_Received"
        val TIME_OPENED = "Time_Opened"
        val PUSH_ENABLED = "Push_Enabled"
        val TIME = "Time"
        val TIME_ZONE = "Time_Zone"
        val ACTIVITY_TYPE = "Activity_Type"
        val ACTIVITY_POINTS = "Activity_Points"
        val GEO_LOCKED = "Geo_Locked"
        val GEO_ENABLED = "Geo_Enabled"
        val NUMBER_OF_DESCRIPTION_BLOCKS = "Number_Of_Description_Blocks"
        val PACKAGE_ID = "Package_Id"
        val COMMUNITY_NAME = "Community_Name"
        val COMMUNITIES = "Communities"
        val APP_TYPE = "App_Type"
        val NUMBER_OF_ACTIVITIES = "Number_Of_Activities"
        val NUMBER_OF_NOTIFICATIONS = "Number_Of_Notifications"
        val NUMBER_OF_COMMUNITIES = "Number_Of_Communities"
        val GALLERY_TYPE = "Gallery_Type"
        val NUMBER_OF_ATTACHMENTS = "Number_Of_Attachments"
        val WEB_VIEW_TYPE = "Web_View_Type"
        val URL = "Url"
        val CATEGORY_NAME = "Category_Name"
        val CATEGORY_POSITION = "Category_Position"
        val PROFILE_QUESTIONS_PROGRESS = "Profile_Questions_Progress"
        val COMMENT_TYPE = "Comment_Type"
        val IS_PRIVATE_COMMENT = "Is_Private_Comment"
        val ATTACHMENT_TYPE = "Attachment_Type"
        /**
         * The constant name and its key string differ: the emitted key is
         * "Attachment_Destination".
         */
        val FILE_DESTINATION = "Attachment_Destination"
        val NUMBER_OF_FILES = "Number_Of_Files"
        val LIKE_TYPE = "Like_Type"
        val RATING_VALUE = "Rating_Value"
        val RATING_TYPE = "Rating_Type"
        val NUMBER_OF_COMMENTS = "Number_Of_Comments"
        val NUMBER_OF_REWARDS = "Number_Of_Rewards"
        val DESCRIPTION_BLOCK_TYPE = "Description_Block_Type"
        /**
         * The key's mixed capitals are sent exactly as written.
         */
        val DESCRIPTION_BLOCK_FILE_TYPE = "Description_Block_FILE_Type"
        val REWARD_POINTS = "Reward_Points"
        val REWARD_NAME = "Reward_Name"
        val SORT_NAME = "Sort_Name"
        val SORT_TYPE = "Sort_Type"
        val DEEP_LINK_TYPE = "Deep_Link_Type"
        val SESSION_DURATION = "Session_Duration"
        val SESSION_START_TIME = "Session_Start_Time"
        val SESSION_ID = "Session_Id"
        val VIDEO_INTERVIEW_TYPE = "Video_Interview_Type"
        val SLIDE = "Slide"
        val ACTION_TYPE = "Action_Type"

        val ACTIVITY_LINK = "Activity_Link"
        val HOME_LINK = "Home_Link"
        val MAGIC_LINK = "Magic_Link"
        val SETTINGS_LINK = "Settings_Link"


        /**
         * SINGLE_TENANT and MULTITENANT_TENANT are values for APP_TYPE, not keys;
         * getSuperProperties chooses between them.
         */
        val SINGLE_TENANT = "Single_Tenant"
        val MULTITENANT_TENANT = "Multi_Tenant"
        /**
         * Unlike the other keys, this one is all lowercase.
         */
        val ANSWER = "answer"

        /**
         * Computed on every read, so each access captures the current moment; the value is
         * Date.toString() output in the device's default time zone, not a Date object.
         */
        val time: EventProperty
            get() = EventProperty(TIME, Calendar.getInstance().time.toString())

        /**
         * Always returns five entries in the same order, and any of them can hold a null value.
         * For example, isMod = false with a null content.content gives Activity_Type
         * "User_Activity" and null for points, both geo flags and the block count. The block count
         * is the size of hyperItems.
         */
        fun getLoadedActivityProperties(isMod: Boolean, content: ContentBean): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(ACTIVITY_TYPE, if (!isMod) "User_Activity" else "Mod_Activity"))
            properties.add(EventProperty(ACTIVITY_POINTS, content.content?.points))
            properties.add(EventProperty(GEO_LOCKED, content.content?.geoLocationMap?.geoLocationLocked))
            properties.add(EventProperty(GEO_ENABLED, content.content?.geoLocationMap?.geoLocationEnabled))
            properties.add(EventProperty(NUMBER_OF_DESCRIPTION_BLOCKS, content.content?.descriptionHyperMessage?.hyperItems?.size))

            return properties
        }

        /**
         * The activity count is the size of contents, or null when contents is null; the geo flags
         * are null when geoLocationMap is missing.
         */
        fun getMemberForumViewProperties(memberForumDetail: MemberForumDetail): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_ACTIVITIES, memberForumDetail.contents?.size))
            properties.add(EventProperty(GEO_LOCKED, memberForumDetail.geoLocationMap?.geoLocationLocked))
            properties.add(EventProperty(GEO_ENABLED, memberForumDetail.geoLocationMap?.geoLocationEnabled))
            return properties
        }

        fun getNotificationsViewProperties(notifications: Notification): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            // The entry is always present; its value is null when the notifications list is null.
            properties.add(EventProperty(NUMBER_OF_NOTIFICATIONS, notifications.notifications?.size))
            return properties
        }

        fun getGalleryViewProperties(galleryType: GalleryType, numberOfAttachments: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(GALLERY_TYPE, galleryType.toString()))
            properties.add(EventProperty(NUMBER_OF_ATTACHMENTS, numberOfAttachments))
            return properties
        }

        /**
         * Returns one entry, or two when a web view type is given; the type entry comes first and
         * holds the type's toString() text.
         */
        fun getWebViewEventProperties(url: String, webViewType: WebViewType?): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            webViewType?.let {
                properties.add(EventProperty(WEB_VIEW_TYPE, it.toString()))
            }
            properties.add(EventProperty(URL, url))
            return properties
        }

        /**
         * Records the reward's title and redemption value, both exactly as held by the Reward.
         */
        fun getRedeemedRewardProperties(reward: Reward): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(REWARD_NAME, reward.title))
            properties.add(EventProperty(REWARD_POINTS, reward.redemptionValue))
            return properties
        }

        fun getChangedCategoryProperties(categoryName: String, categoryPosition: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(CATEGORY_NAME, categoryName))
            properties.add(EventProperty(CATEGORY_POSITION, categoryPosition))
            return properties
        }

        fun getCompletedProfileQuestionsProperties(progress: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(PROFILE_QUESTIONS_PROGRESS, progress))
            return properties
        }

        /**
         * The attachment count falls back to 0 when the comment or its attachment list is null,
         * whereas the private flag is left null. The comment type is added last and only when it
         * is non-null, so the list has two or three entries.
         */
        fun getPostedCommentProperties(commentType: CommentType?, comment: Comment?): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(IS_PRIVATE_COMMENT, comment?.isPrivateComment))
            properties.add(EventProperty(NUMBER_OF_ATTACHMENTS, comment?.attachments?.size ?: 0))
            commentType?.let{properties.add(EventProperty(COMMENT_TYPE, it.toString()))}
            return properties
        }

        /**
         * Both values are the toString() text of the given type and destination.
         */
        fun getAttachmentsProperties(attachmentType: FileType, attachmentDestination: AttachmentDestination): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(ATTACHMENT_TYPE, attachmentType.toString()))
            properties.add(EventProperty(FILE_DESTINATION, attachmentDestination.toString()))
            return properties
        }

        fun getSelectAttachmentsProperties(numberOfFiles: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_FILES, numberOfFiles))
            return properties
        }

        /**
         * Uses the content's attachmentCount as given; the list itself is not counted.
         */
        fun getNewUserPostProperties(content: Content): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_ATTACHMENTS, content.attachmentCount))
            return properties
        }

        fun getLikeProperty(likeType: LikeType): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(LIKE_TYPE, likeType.toString()))
            return properties
        }

        fun getRatingProperties(ratingType: RatingType, ratingValue: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(RATING_TYPE, ratingType.toString()))
            properties.add(EventProperty(RATING_VALUE, ratingValue))
            return properties
        }

        /**
         * Returns an empty list when activities is null, instead of an entry with a null value.
         */
        fun getLoadedActivitiesProperties(activities: Int?): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            activities?.let { properties.add(EventProperty(NUMBER_OF_ACTIVITIES, it)) }
            return properties
        }

        fun getLoadedCommentsProperties(comments: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_COMMENTS, comments))
            return properties
        }

        fun getRewardsProperties(rewards: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_REWARDS, rewards))
            return properties
        }

        /**
         * The parameter named rewards is the number sent under NUMBER_OF_ATTACHMENTS.
         */
        fun getGalleryProperties(rewards: Int, galleryType: GalleryType): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_ATTACHMENTS, rewards))
            properties.add(EventProperty(GALLERY_TYPE, galleryType.toString()))
            return properties
        }

        /**
         * Both values go through Kotlin's nullable toString(), so a null block, type or file
         * becomes the text "null" rather than a null value. For example, a block whose file is
         * null gives Description_Block_FILE_Type = "null".
         */
        fun getTappedDescriptionBlockProperties(block: DescriptionBlock?): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(DESCRIPTION_BLOCK_TYPE, block?.type.toString()))
            properties.add(EventProperty(DESCRIPTION_BLOCK_FILE_TYPE, block?.file?.type.toString()))
            return properties
        }

        /**
         * Uses the same User_Activity / Mod_Activity mapping as getLoadedActivityProperties.
         */
        fun getGeoUnlockedProperties(isMod: Boolean): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(ACTIVITY_TYPE, if (!isMod) "User_Activity" else "Mod_Activity"))
            return properties
        }

        /**
         * The received time and time zone are read when this runs, not taken from the push itself.
         * The campaign type goes through a string template, so a null campaign type is sent as
         * "null".
         */
        fun getPushNotificationProperties(push: PushNotification): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(TIME_RECEIVED, DateHelper.getMixpanelFormattedTime(Date())))
            properties.add(EventProperty(TIME_ZONE, DateHelper.getTimeZone()))
            properties.add(EventProperty(PUSH_NOTIFICATION_TYPE, "${push.campaignType}"))
            return properties
        }


        /**
         * Unlike most builders, this one is typed as a list of non-null entries.
         */
        fun getPushNotificationEnabled(isDeviceEnabled: Boolean): List<EventProperty> {
            val properties = mutableListOf<EventProperty>()
            properties.add(EventProperty(PUSH_ENABLED, isDeviceEnabled))
            return properties
        }

        /**
         * Returns both entries in one list expression, with the sort name first.
         */
        fun getChangedSortingProperties(sortName: String, sortingType: SortType): List<EventProperty> {
            return mutableListOf(
                    EventProperty(SORT_NAME, sortName),
                    EventProperty(SORT_TYPE, sortingType.toString())
            )
        }

        fun getLoadedNotificationsProperties(numberOfNotifications: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_NOTIFICATIONS, numberOfNotifications))
            return properties
        }

        fun getLoadedCommunitiesProperties(numberOfCommunities: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(NUMBER_OF_COMMUNITIES, numberOfCommunities))
            return properties
        }

        /**
         * Builds the properties that describe the app itself and do not depend on any screen.
         */
        fun getSuperProperties(): List<EventProperty?> {
            // The check is a case-sensitive substring test on the application id. isMultitenant is
            // null when the id is null.
            val isMultitenant = FCApp.getApplicationId()?.contains("multitenant")
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(PACKAGE_ID, FCApp.getApplicationId()))
            // The !! throws a NullPointerException when the application id is null. After it
            // passes, isMultitenant is smart-cast to Boolean, which is why the APP_TYPE line needs
            // no second !!. For example, an id containing "multitenant" takes the community name
            // from MyPreferences and sends APP_TYPE "Multi_Tenant"; any other id sends the
            // app_name string resource and "Single_Tenant".
            properties.add(EventProperty(COMMUNITY_NAME,
                if (isMultitenant!!) MyPreferences.getMultitenantCommunity() else FCApp.getApplication()?.getString(R.string.app_name)))
            properties.add(EventProperty(APP_TYPE, if (isMultitenant) MULTITENANT_TENANT else SINGLE_TENANT))
            return properties
        }

        fun getVideoInterviewScheduledProperties(time: TimeSlot): List<EventProperty> {
            val properties = mutableListOf<EventProperty>()
            // startTime is read as epoch milliseconds; the !! throws when it is null. The entry
            // keeps the Date object itself, not formatted text as TIME does.
            val start = Date(time.startTime!!)
            properties.add(EventProperty(SESSION_START_TIME, start))
            properties.add(EventProperty(SESSION_ID, time.id.toString()))
            return properties
        }

        /**
         * Sends exactly the same properties as the scheduled case.
         */
        fun getVideoInterviewCalendarProperties(time: TimeSlot): List<EventProperty> {
            return getVideoInterviewScheduledProperties(time)
        }

        /**
         * Also delegates, so the scheduled, calendar and cancelled builders always return the same
         * keys and values for a given TimeSlot.
         */
        fun getVideoInterviewCancelledProperties(time: TimeSlot): List<EventProperty> {
            return getVideoInterviewScheduledProperties(time)
        }

        /**
         * Both values are passed through unchanged, so the session id here is whatever string the
         * caller supplies.
         */
        fun getVideoInterviewProperties(id: String, type: String): List<EventProperty> {
            val properties = mutableListOf<EventProperty>()
            properties.add(EventProperty(SESSION_ID, id))
            properties.add(EventProperty(VIDEO_INTERVIEW_TYPE, type))
            return properties
        }

        fun getPreLoginSlideViewProperties(slide: Int): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(SLIDE, slide))
            return properties
        }

        /**
         * Stores the enum value itself, not its toString() text as the other type-based builders
         * do.
         */
        fun getPreLoginSlideActionProperties(actionType: PreLoginSlideActionType): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(ACTION_TYPE, actionType))
            return properties
        }

        /**
         * The error entry is always added; the email is added only when it is non-null, so the
         * list has one or two entries.
         */
        fun getLoginErrorProperties(error: String, email: String?): List<EventProperty?> {
            val properties = mutableListOf<EventProperty?>()
            properties.add(EventProperty(ERROR_LOGIN_TYPE, error))
            email?.let {properties.add(EventProperty(EMAIL, it))}
            return properties
        }

        /**
         * Returns a single-entry list under the lowercase "answer" key.
         */
        fun getReviewPromptProperties(answer: String): List<EventProperty?> {
            return arrayListOf(
                    EventProperty(ANSWER, answer)
            )
        }

        /**
         * Returns a bare EventProperty rather than a list, so callers must wrap it themselves if
         * they need a list.
         */
        fun getDeepLinkProperties(deepLinkType: String): EventProperty {
            return EventProperty(DEEP_LINK_TYPE, deepLinkType)
        }



    }
}
