/*
 * Keeps the app's settings, session data, counters, UI labels and feature flags as key-value pairs
 * in one private SharedPreferences file, and sends user name, name, email, password, user id,
 * moderator message and security token to SecurePreferences instead. All members sit in the
 * companion object, so callers use static-style save/get pairs that share one preferences
 * instance, opened when the companion is first touched. Every getter passes a default for an
 * absent key, so reads before the matching save return that default. Some values are stored as
 * strings, longs or JSON arrays, and each getter undoes its own encoding. The dismiss-icon flag
 * uses a second file per community name, and removeAll clears only the main file.
 */
package com.cyvotor.android.helper

import androidx.core.content.edit
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.library.R
import unnamed.SecurePreferences
import java.util.Date

/**
 * The class has no instance members; all state and behaviour live in the companion.
 */
class MyPreferences {


    companion object {

        /**
         * The main preferences file is named by FCApp.getApplicationId(), so every method below
         * reads and writes that one file.
         */
        private val MY_PREFERENCES = FCApp.getApplicationId()
        /**
         * Evaluated once, when the companion initializes. The !! throws if FCApp.getApplication()
         * is still null then, and the companion fails to initialize. Mode 0 is
         * Context.MODE_PRIVATE.
         */
        private val sharedPreferences = FCApp.getApplication()!!.getSharedPreferences(MY_PREFERENCES, 0)
        /**
         * What sits on disk is each constant's string value, not its Kotlin name, so changing a
         * value leaves data saved under the old string unread.
         */
        private const val COOKIE = "COOKIE"
        private const val LB_COOKIE = "LB_COOKIE"
        private const val USER_NAME = "USER_NAME"
        private const val PASSWORD = "PASSWORD"
        private const val LAST_NOTIFICATION = "LAST_NOTIFICATION"
        private const val SAVE_PASSWORD = "PASSWORD"
        private const val NUMBER_OF_COMMUNITIES = "NUMBER_OF_COMMUNITIES"
        private const val SESSION_EXPIRATION_TIME = "SESSION_EXPIRATION_TIME"
        private const val REGISTRATION_ID = "REGISTRATION_ID"
        private const val DYNAMIC_API_URL = "DYNAMIC_API_URL"
        private const val DYNAMIC_LOGO_URL = "DYNAMIC_LOGO_URL"
        private const val RICH_MEDIA_EXP = "RICH_MEDIA_EXP"
        private const val IS_REWARDS_ENABLED = "IS_REWARDS_ENABLED"
        private const val HIDE_CARD_ICONS = "HIDE_CARD_ICONS"
        private const val IS_ADDING_NEW_COMMUNITY = "IS_ADDING_NEW_COMMUNITY"
        private const val IS_ISSUE_TRACKING_ENABLED = "IS_ISSUE_TRACKING_ENABLED"
        private const val IS_POINTS_HISTORY_ENABLED = "IS_POINTS_HISTORY_ENABLED"
        private const val IS_REWARDS_HISTORY_ENABLED = "IS_REWARDS_HISTORY_ENABLED"
        private const val USERNAME_ENABLED = "USERNAME_ENABLED"
        private const val FIRST_NAME_ENABLED = "FIRST_NAME_ENABLED"
        private const val LAST_NAME_ENABLED = "LAST_NAME_ENABLED"
        private const val EMAIL_ENABLED = "EMAIL_ENABLED"
        private const val LOGGED_OUT_FROM_NOTIFICATION = "LOGGED_OUT_FROM_NOTIFICATION"
        private const val SHOW_NOTIFICATION_DIALOG = "SHOW_NOTIFICATION_DIALOG3"
        private const val ANNOUNCEMENTS_LABEL = "ANNOUNCEMENTS_LABEL"
        private const val NOTIFICATIONS_LABEL = "NOTIFICATIONS_LABEL"
        private const val ISSUE_TRACKING_LABEL = "ISSUE_TRACKING_LABEL"
        private const val CATEGORIES_LABEL = "CATEGORIES_LABEL"
        private const val TOPICS_LABEL = "TOPICS_LABEL"
        private const val MEMBER_FORUMS_LABEL = "MEMBER_FORUMS_LABEL"
        private const val MULTITENANT_COMMUNITY = "MULTITENANT_COMMUNITY"
        private const val COMMUNITY_ID = "COMMUNITY_ID"
        private const val INTERVIEW_TIME_SLOT_ID = "INTERVIEW_TIME_SLOT_ID"
        private const val INTERVIEW_TYPE = "INTERVIEW_TYPE"
        private const val IS_PRIVATE_COMMENT = "IS_PRIVATE_COMMENT"
        private const val IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH"
        private const val PUSH_NOTIFICATIONS_ENBALED = "PUSH_NOTIFICATIONS_ENBALED"
        private const val IS_SESSION_VERIFIED = "IS_SESSION_VERIFIED6"
        private const val PUSH_NOTIFICATION_TOKEN = "PUSH_NOTIFICATION_TOKEN"
        private const val IS_OPEN_FROM_LOCAL_NOTIFICATION = "IS_OPEN_FROM_LOCAL_NOTIFICATION"
        private const val THEME_COLOR = "THEME_COLOR"
        private const val BUTTON_BACKGROUND_COLOR = "BUTTON_BACKGROUND_COLOR"
        private const val BUTTON_FONT_COLOR = "BUTTON_FONT_COLOR"
        private const val APP_ICON = "APP_ICON"
        private const val HANDLED_NOTIFICATION = "HANDLED_NOTIFICATION_STRING"
        private const val MULTITENANT_EMAIL = "MULTITENANT_EMAIL"
        private const val MESSAGES_LABEL = "MESSAGES_LABEL"
        private const val MY_ISSUES_TAB_SELECTED = "MY_ISSUES_TAB_SELECTED"
        private const val MULTITENANT_ACTIVITY_TO_LAUCN = "ACTIVITY_TO_LAUCN"
        private const val NEW_ANNOUNCEMENTS = "NEW_ANNOUNCEMENTS"
        private const val NEW_NOTIFICATIONS = "NEW_NOTIFICATIONS"
        private const val IS_MEMBER = "IS_MEMBER"
        private const val IS_LOCATION_ENABLED = "IS_LOCATION_ENABLED"
        private const val IS_TOPICS_ENABLED = "IS_TOPICS_ENABLED"
        private const val DISMISS_ICON_DIALOG = "DISMISS_ICON_DIALOG_STRING"
        private const val READ_ONLY = "READ_ONLY"
        private const val IS_MULTITENANT = "IS_MULTITENANT"
        private const val LAST_CHECKED_TIME = "CHECKED_TIME"
        private const val COORDINATE_LAT = "COORDINATE_LAT"
        private const val COORDINATE_LNG = "COORDINATE_LNG"
        private const val SAVED_COMMUNITIES = "SAVED_COMMUNITIES2"
        private const val NEW_NOTIFICATION_COUNT = "newNotificationsCount"
        private const val PUSH_CAPMAIGN_ENABLED = "PUSH_CAPMAIGN_ENABLED"
        private const val PUSH_ACTIVITY_ENABLED = "PUSH_ACTIVITY_ENABLED"
        private const val SMS_CAMPAIGN_ENABLED = "SMS_CAMPAIGN_ENABLED"
        private const val EMAIL_CAMPAIGN_ENABLED = "EMAIL_CAMPAIGN_ENABLED"
        private const val IS_MOBILE_REQUIRED = "IS_MOBILE_REQUIRED"
        private const val SHOW_MOBILE_NUMBER = "SHOW_MOBILE_NUMBER"
        private const val NUMBER_APP_FEEDBACK_DIALOG = "NUMBER_APP_FEEDBACK_DIALOG"
        private const val NUMBER_OF_FAILED_LOGINS = "NUMBER_OF_FAILED_LOGINS"
        private const val NUMBER_OF_TIME_OPENING_APP = "NUMBER_OF_TIME_OPENING_APP"
        private const val SHOW_APP_FEEDBACK_DIALOG = "SHOW_APP_FEEDBACK_DIALOG2"
        private const val LAST_SHOWN_APP_FEEDBACK_DIALOG = "LAST_SHOWN_APP_FEEDBACK_DIALOG2"
        private const val LAST_OPEN_APP_DATE = "LAST_OPEN_APP_DATE"
        private const val LAST_LOGIN_DATE = "LAST_LOGIN_DATE"
        private const val LAST_LOCAL_NOTIFICATION = "LAST_LOCAL_NOTIFICATION"
        private const val HAS_SEEN_PRE_LOGIN_SLIDES = "HAS_SEEN_PRE_LOGIN_SLIDES"
        private const val SWITCH_COMMUNITY_ALERT = "SWITCH_COMMUNITY_ALERT"
        private const val SWITCH_COMMUNITY_TOOL_TIP = "SWITCH_COMMUNITY_TOOL_TIP"
        private const val SHOW_COMMUNITY_TOOL_TIP = "SHOW_COMMUNITY_TOOL_TIP"
        private const val LIKES_POSTED = "LIKES_POSTED"
        private const val COMMENTS_POSTED = "COMMENTS_POSTED"
        private const val LOGINS = "LOGINS"
        private const val SURVEYS_TAKEN = "SURVEYS_TAKEN"
        private const val REQUIRED_SURVEY = "REQUIRED_SURVEY3"
        private const val LIST_OF_COMPLETED_MULTI_PROMPTS = "LIST_OF_COMPLETED_MULTI_PROMPTS_12"


        /**
         * The expiry and the cookie go through two separate edits, expiry first. A call at
         * 1,000,000 ms stores an expiry of 1,600,000 ms.
         */
        fun saveLoadBalancerCookie(cookie: String){
            // The session is considered valid for ten minutes after receiving the cookie
            saveSessionExpirationTime(System.currentTimeMillis() + 10 * 60 * 1000)
            // The core-ktx edit block applies the change: memory updates at once and the disk
            // write runs in the background.
            sharedPreferences.edit { putString(LB_COOKIE, cookie) }
        }

        /**
         * Returns null until saveLoadBalancerCookie has run, and again after removeAll.
         */
        fun getLoadbalancerCookie(): String? {
            return sharedPreferences.getString(LB_COOKIE, null)
        }

        /**
         * Identity values go to SecurePreferences, not the main file, so removeAll does not clear
         * them; removeUserName does.
         */
        fun saveUserName(userName: String) {
            SecurePreferences.saveUserName(userName)
        }

        fun getUserName() : String? {
            return SecurePreferences.getUserName()
        }

        /**
         * Reads the count through getLikesPosted and stores it plus one. An absent key counts as
         * 0, so the first call stores 1. Plain Int addition wraps from Int.MAX_VALUE to
         * Int.MIN_VALUE.
         */
        fun incrementLikesPosted(){
            val likesPosted = getLikesPosted()
            sharedPreferences.edit { putInt(LIKES_POSTED, likesPosted + 1) }
        }

        fun getLikesPosted() : Int  {
            return sharedPreferences.getInt(LIKES_POSTED, 0)
        }

        /**
         * Same read-then-store pattern on the LOGINS key; getLoginCount reads it back.
         */
        fun incrementLogins(){
            val incrementLogins = getLoginCount()
            sharedPreferences.edit { putInt(LOGINS, incrementLogins + 1) }
        }


        fun getLoginCount() : Int  {
            return sharedPreferences.getInt(LOGINS, 0)
        }

        fun incrementCommentsPosted(){
            val commentsPosted = getCommentsPosted()
            sharedPreferences.edit { putInt(COMMENTS_POSTED, commentsPosted + 1) }
        }

        fun getCommentsPosted() : Int  {
            return sharedPreferences.getInt(COMMENTS_POSTED, 0)
        }

        /**
         * Counts surveys taken, starting from 0. It is separate from the REQUIRED_SURVEY link
         * saved below.
         */
        fun incrementSurveysTaken(){
            val surveysTaken = getSurveysTaken()
            sharedPreferences.edit { putInt(SURVEYS_TAKEN, surveysTaken + 1) }
        }

        fun getSurveysTaken() : Int  {
            return sharedPreferences.getInt(SURVEYS_TAKEN, 0)
        }


        fun saveName(userName: String) {
            SecurePreferences.saveName(userName)
        }

        fun getName() : String? {
            return SecurePreferences.getName()
        }

        /**
         * Stores the link as given; getRequiredSurveyLink reads it back.
         */
        fun saveRequiredLoginSurvey(link: String) {
            sharedPreferences.edit { putString(REQUIRED_SURVEY, link) }
        }



        /**
         * Decodes the stored JSON string array into a new mutable list. It returns null, not an
         * empty list, when nothing was stored, so callers handle both cases.
         */
        fun getListOfMultiPrompts(): MutableList<String>? {
            return sharedPreferences.getString(LIST_OF_COMPLETED_MULTI_PROMPTS, null)?.let {
                JsonHelper.fromJson(it, Array<String>::class.java).toMutableList()
            }
        }

        /**
         * Appends the id, then deduplicates with distinct(), which keeps first occurrences in
         * order. Stored ["a","b"] plus "a" becomes ["a","b","a"] and is saved as ["a","b"], while
         * a new "c" lands at the end. The whole list is rewritten on each call.
         */
        fun addMultiPromptToList(id: String){
            val list = getListOfMultiPrompts() ?: mutableListOf()
            list.add(id)
            sharedPreferences.edit { putString(LIST_OF_COMPLETED_MULTI_PROMPTS, JsonHelper.convertToString(list.distinct())) }
        }

        /**
         * The default is "" rather than null, so an unset link reads as empty even though the
         * return type allows null.
         */
        fun getRequiredSurveyLink(): String? {
            return sharedPreferences.getString(REQUIRED_SURVEY, "")
        }

        /**
         * Overwrites the entire saved list with the given one, encoded by
         * JsonHelper.convertToString.
         */
        fun saveCommunities(communities: List<Community>) {
            sharedPreferences.edit { putString(SAVED_COMMUNITIES, JsonHelper.convertToString(communities)) }
        }

        /**
         * An upsert keyed on id: the first entry with the same id is removed and the new object is
         * appended. An update therefore moves the community to the end, so [A, B, C] with a
         * changed B becomes [A, C, B].
         */
        fun addSavedCommunity(community: Community){
            val savedCommunities = getSavedCommunities() ?: mutableListOf()
            val existingCommunity = savedCommunities.firstOrNull { it.id == community.id }
            if (existingCommunity != null){
                savedCommunities.remove(existingCommunity)
            }
            savedCommunities.add(community)
            sharedPreferences.edit { putString(SAVED_COMMUNITIES, JsonHelper.convertToString(savedCommunities)) }
        }

        /**
         * Matches by id, not by object equality, so any Community with the same id removes the
         * stored one. Inside its own initializer the name community still refers to the parameter.
         * The list is written back even when nothing matched, so an absent key becomes a stored
         * empty list.
         */
        fun removeSavedCommunity(community: Community){
            val savedCommunities = getSavedCommunities() ?: mutableListOf()
            val community = savedCommunities.firstOrNull { it.id == community.id }
            if (community != null){
                savedCommunities.remove(community)
            }
            sharedPreferences.edit { putString(SAVED_COMMUNITIES, JsonHelper.convertToString(savedCommunities)) }
        }

        /**
         * Returns null when the key is absent. Otherwise it returns a fresh mutable list that
         * addSavedCommunity and removeSavedCommunity edit before writing it back.
         */
        fun getSavedCommunities(): MutableList<Community>? {
            return sharedPreferences.getString(SAVED_COMMUNITIES, null)?.let { JsonHelper.fromJson(it,
                Array<Community>::class.java)}?.toMutableList()
        }

        /**
         * These removals reach SecurePreferences, which removeAll does not touch.
         */
        fun removeUserName() {
            SecurePreferences.removeUserName()
        }

        fun removeSecurityToken() {
            SecurePreferences.removeSecurityToken()
        }

        /**
         * Passing null to putString removes the key in SharedPreferences, so getDynamicUrl falls
         * back to its null default. removeDynamicApiLogo works the same way for the logo URL.
         */
        fun removeDynamicApiUrl(){
            sharedPreferences.edit { putString(DYNAMIC_API_URL, null) }
        }
        fun removeDynamicApiLogo(){
            sharedPreferences.edit { putString(DYNAMIC_LOGO_URL, null) }
        }

        fun saveSessionExpirationTime(time: Long) {
            sharedPreferences.edit { putLong(SESSION_EXPIRATION_TIME, time) }
        }

        /**
         * With no saved value the default is the current time, so an unset expiry reads as "now"
         * rather than 0.
         */
        fun getSessionExpirationTime(): Long {
            return sharedPreferences.getLong(SESSION_EXPIRATION_TIME, System.currentTimeMillis())
        }

        fun saveRegistrationId(time: Long) {
            sharedPreferences.edit { putLong(REGISTRATION_ID, time) }
        }

        /**
         * Defaults to System.currentTimeMillis() like the session expiry, so while unset, each
         * call can return a different number.
         */
        fun getRegistrationId(): Long {
            return sharedPreferences.getLong(REGISTRATION_ID, System.currentTimeMillis())
        }

        fun saveLastNotification(notification: String?) {
            sharedPreferences.edit { putString(LAST_NOTIFICATION, notification) }
        }

        fun getLastNotification(): String? {
            return sharedPreferences.getString(LAST_NOTIFICATION, null)
        }

        fun saveNumberOfCommunities(number: Int) {
            sharedPreferences.edit { putInt(NUMBER_OF_COMMUNITIES, number) }
        }



        /**
         * Returns 0 while unset.
         */
        fun getNumberOfCommunities(): Int {
            return sharedPreferences.getInt(NUMBER_OF_COMMUNITIES, 0)
        }

        fun saveDynamicApiUrl(url: String) {
            sharedPreferences.edit { putString(DYNAMIC_API_URL, url) }
        }

        fun getDynamicUrl(): String? {
            return sharedPreferences.getString(DYNAMIC_API_URL, null)
        }

        fun saveDynamicLogoUrl(url: String) {
            sharedPreferences.edit { putString(DYNAMIC_LOGO_URL, url) }
        }

        fun getDynamicLogoUrl(): String? {
            return sharedPreferences.getString(DYNAMIC_LOGO_URL, null)
        }

        /**
         * Saved as the text "true" or "false" rather than as a boolean, so the getter can tell
         * unset apart from false.
         */
        fun saveExperimentRichMedia(recordingEnabled: Boolean) {
            sharedPreferences.edit { putString(RICH_MEDIA_EXP, recordingEnabled.toString()) }
        }

        /**
         * There are three outcomes: null when never saved, true only for the exact string "true",
         * and false for any other stored string.
         */
        fun getExperimentRichMedia(): Boolean? {
            return sharedPreferences.getString(RICH_MEDIA_EXP, null)?.let {
                it == "true"
            }
        }


        fun saveEnabledRewards(isRewardsEnabled: Boolean) {
            sharedPreferences.edit { putBoolean(IS_REWARDS_ENABLED, isRewardsEnabled) }
        }

        /**
         * An absent key reads false, as do the flags that follow, down to isRewardsHistoryEnabled.
         */
        fun isRewardsEnabled(): Boolean {
            return sharedPreferences.getBoolean(IS_REWARDS_ENABLED, false)
        }

        fun saveHideCardIcons(value: Boolean) {
            sharedPreferences.edit { putBoolean(HIDE_CARD_ICONS, value) }
        }
        fun isHidingCardIcons(): Boolean {
            return  sharedPreferences.getBoolean(HIDE_CARD_ICONS, false)
        }

        /**
         * Stores the flag as given; isAddingNewCommunity reads false until it is set.
         */
        fun saveIsAddingNewCommunity(value: Boolean) {
            sharedPreferences.edit { putBoolean(IS_ADDING_NEW_COMMUNITY, value) }
        }

        fun isAddingNewCommunity(): Boolean {
            return sharedPreferences.getBoolean(IS_ADDING_NEW_COMMUNITY, false)
        }

        fun saveEnabledIssueTracking(value: Boolean) {
            sharedPreferences.edit { putBoolean(IS_ISSUE_TRACKING_ENABLED, value) }
        }

        fun isIssueTrackingEnabled(): Boolean {
            return sharedPreferences.getBoolean(IS_ISSUE_TRACKING_ENABLED, false)
        }

        fun savePointsHistoryEnabled(value: Boolean){
            sharedPreferences.edit {putBoolean(IS_POINTS_HISTORY_ENABLED, value)}
        }

        fun isPointHistoryEnabled(): Boolean{
            return sharedPreferences.getBoolean(IS_POINTS_HISTORY_ENABLED, false)
        }

        fun saveRewardsHistoryEnabled(value: Boolean){
            sharedPreferences.edit { putBoolean(IS_REWARDS_HISTORY_ENABLED, value) }
        }

        fun isRewardsHistoryEnabled(): Boolean{
            return sharedPreferences.getBoolean(IS_REWARDS_HISTORY_ENABLED, false)
        }

        fun saveEnabledEditUsername(value: Boolean) {
            sharedPreferences.edit { putBoolean(USERNAME_ENABLED, value) }
        }

        /**
         * Defaults to true, as do the first-name and last-name flags, while isEmailEnabled
         * defaults to false. An empty store therefore reports those three as enabled and email as
         * not.
         */
        fun isUsernameEnabled(): Boolean {
            return sharedPreferences.getBoolean(USERNAME_ENABLED, true)
        }

        fun saveEnabledEditFirstName(value: Boolean) {
            sharedPreferences.edit { putBoolean(FIRST_NAME_ENABLED, value) }
        }

        fun isFirstNameEnabled(): Boolean {
            return sharedPreferences.getBoolean(FIRST_NAME_ENABLED, true)
        }

        fun saveEnabledEditLastName(value: Boolean) {
            sharedPreferences.edit { putBoolean(LAST_NAME_ENABLED, value) }
        }

        fun isLastNameNameEnabled(): Boolean {
            return sharedPreferences.getBoolean(LAST_NAME_ENABLED, true)
        }

        fun saveEnabledEditEmail(value: Boolean) {
            sharedPreferences.edit { putBoolean(EMAIL_ENABLED, value) }
        }

        fun isEmailEnabled(): Boolean {
            return sharedPreferences.getBoolean(EMAIL_ENABLED, false)
        }

        fun saveShowedPushNotificationDialog(showed: Boolean){
            sharedPreferences.edit { putBoolean(SHOW_NOTIFICATION_DIALOG, showed) }
        }

        /**
         * Reads false until saveShowedPushNotificationDialog(true) has been stored.
         */
        fun hasShownPushNotificationDialog(): Boolean {
            return sharedPreferences.getBoolean(SHOW_NOTIFICATION_DIALOG, false)
        }

        fun saveLoggedOutFromNotification(loggedOut: Boolean){
            sharedPreferences.edit { putBoolean(LOGGED_OUT_FROM_NOTIFICATION, loggedOut) }
        }

        /**
         * Reads false until saveLoggedOutFromNotification(true) has been stored.
         */
        fun hasLoggedOutFromNotification(): Boolean {
            return sharedPreferences.getBoolean(LOGGED_OUT_FROM_NOTIFICATION, false)
        }

        fun removePassword() {
            SecurePreferences.removePassword()
        }

        fun saveAnnouncementsLabel(announcementsLabel: String){
            sharedPreferences.edit { putString(ANNOUNCEMENTS_LABEL, announcementsLabel) }
        }

        /**
         * Falls back to the R.string.announcements text when no label is stored. The !! throws
         * only if the key is absent and FCApp.getApplication() is null, because the default is
         * then null.
         */
        fun getAnnouncementsLabel(): String {
            return sharedPreferences.getString(ANNOUNCEMENTS_LABEL, FCApp.getApplication()?.getString(R.string.announcements))!!
        }

        fun saveMultitenantCommunity(multitenantCommunity: String?){
            // Logs the value on every save, including null; a null value removes the key.
            Logger.i("MyPreferences", String.format("MyPreferences: saveMultitenantCommunity: %s", multitenantCommunity))
            sharedPreferences.edit { putString(MULTITENANT_COMMUNITY, multitenantCommunity) }
        }

        fun getMultitenantCommunity(): String? {
            val community = sharedPreferences.getString(MULTITENANT_COMMUNITY, null)
            // Logged on every read as well, so both directions of this value show up in the log.
            Logger.i("MyPreferences", String.format("MyPreferences: getMultitenantCommunity: %s", community))
            return community
        }

        fun saveCommunityId(communityId: String?){
            sharedPreferences.edit { putString(COMMUNITY_ID, communityId) }
        }

        fun getCommunityId(): String? {
            return sharedPreferences.getString(COMMUNITY_ID, null)
        }

        fun saveInterviewTimeSlotId(interviewTimeSlotId: String?){
            sharedPreferences.edit { putString(INTERVIEW_TIME_SLOT_ID, interviewTimeSlotId) }
        }

        fun getInterviewTimeSlotId(): String? {
            return sharedPreferences.getString(INTERVIEW_TIME_SLOT_ID, null)
        }

        fun saveInterviewType(interviewType: String?){
            sharedPreferences.edit { putString(INTERVIEW_TYPE, interviewType) }
        }

        fun getInterviewType(): String {
            // An absent key yields "", so the !! does not fire for a missing value.
            return sharedPreferences.getString(INTERVIEW_TYPE, "")!!
        }

        fun saveNotificationsLabel(announcementsLabel: String){
            sharedPreferences.edit { putString(NOTIFICATIONS_LABEL, announcementsLabel) }
        }

        /**
         * Returns the R.string.notifications text when unset. It returns null only if the key is
         * absent and the application is null. The topic, category and member-forum label getters
         * follow the same pattern with their own string resources.
         */
        fun getNotificationsLabel(): String? {
            return sharedPreferences.getString(NOTIFICATIONS_LABEL, FCApp.getApplication()?.getString(R.string.notifications))
        }

        fun saveTestProjectsLabel(projectLabel: String){
            // Stored under ISSUE_TRACKING_LABEL, and read back by getTestProjectsLabel with
            // R.string.issue_tracking_title as the fallback.
            sharedPreferences.edit { putString(ISSUE_TRACKING_LABEL, projectLabel) }
        }

        fun getTestProjectsLabel(): String? {
            return sharedPreferences.getString(ISSUE_TRACKING_LABEL, FCApp.getApplication()?.getString(R.string.issue_tracking_title))
        }

        fun saveTopicsLabel(announcementsLabel: String){
            sharedPreferences.edit { putString(TOPICS_LABEL, announcementsLabel) }
        }

        fun getTopicsLabel(): String? {
            return sharedPreferences.getString(TOPICS_LABEL, FCApp.getApplication()?.getString(R.string.topics_title))
        }

        fun saveCategoriesLabel(announcementsLabel: String){
            sharedPreferences.edit { putString(CATEGORIES_LABEL, announcementsLabel) }
        }

        fun getCategoriesLabel(): String? {
            return sharedPreferences.getString(CATEGORIES_LABEL, FCApp.getApplication()?.getString(R.string.categories_title))
        }

        fun saveMemberForumsLabel(memberForumLabel: String){
            sharedPreferences.edit { putString(MEMBER_FORUMS_LABEL, memberForumLabel) }
        }

        fun getMemberForumsLabel(): String? {
            return sharedPreferences.getString(MEMBER_FORUMS_LABEL, FCApp.getApplication()?.getString(R.string.member_forum_title))
        }

        fun saveModeratorMessage(announcementsLabel: String){
            // Moderator message, email, password and user id pass straight to SecurePreferences
            // with no processing here.
            SecurePreferences.saveModeratorMessage(announcementsLabel)
        }

        fun getModeratorMessage(): String? {
            return SecurePreferences.getModeratorMessage()
        }

        fun saveEmail(userName: String) {
            SecurePreferences.saveEmail(userName)
        }

        fun getEmail() : String? {
            return SecurePreferences.getEmail()
        }

        fun savePassword(password: String) {
            SecurePreferences.savePassword(password)
        }

        fun getPassword() : String? {
            return SecurePreferences.getPassword()
        }

        fun saveUserId(userId: String) {
            SecurePreferences.saveUserId(userId)
        }

        fun getUserId() : String? {
            return SecurePreferences.getUserId()
        }

        fun saveIsPrivateComments(isPrivate: Boolean) {
            sharedPreferences.edit { putBoolean(IS_PRIVATE_COMMENT, isPrivate) }
        }

        /**
         * Declared nullable, but getBoolean with a false default returns a plain boolean, so null
         * never comes back.
         */
        fun isPrivateComments(): Boolean? {
            return sharedPreferences.getBoolean(IS_PRIVATE_COMMENT, false)
        }

        fun saveIsFirstLaunch(isFirstLaunch: Boolean) {
            sharedPreferences.edit { putBoolean(IS_FIRST_LAUNCH, isFirstLaunch) }
        }

        fun isPushNotificationsEnabled(): Boolean {
            // Reads true until savePushNotificationsEnabled(false) stores a value.
            return sharedPreferences.getBoolean(PUSH_NOTIFICATIONS_ENBALED, true)
        }

        fun setVerifiedSession(isVerified: Boolean) {
            sharedPreferences.edit { putBoolean(IS_SESSION_VERIFIED, isVerified) }
        }

        fun getIsSessionVerified(): Boolean {
            // Reads false until setVerifiedSession(true) has run.
            return sharedPreferences.getBoolean(IS_SESSION_VERIFIED, false)
        }

        fun savePushNotificationsEnabled(enabled: Boolean){
            sharedPreferences.edit { putBoolean(PUSH_NOTIFICATIONS_ENBALED, enabled) }
        }

        fun isFirstLaunch(): Boolean? {
            // Reads true until saveIsFirstLaunch(false) is stored.
            return sharedPreferences.getBoolean(IS_FIRST_LAUNCH, true)
        }

        fun savePushToken(pushToken: String){
            sharedPreferences.edit { putString(PUSH_NOTIFICATION_TOKEN, pushToken) }
        }

        fun getPushToken(): String? {
            return sharedPreferences.getString(PUSH_NOTIFICATION_TOKEN, null)
        }

        fun saveIsOpenFromLocalNotification(value: Boolean) {
            sharedPreferences.edit {putBoolean(IS_OPEN_FROM_LOCAL_NOTIFICATION, value)}
        }

        fun getIsOpenFromLocalNotification() : Boolean{
            return sharedPreferences.getBoolean(IS_OPEN_FROM_LOCAL_NOTIFICATION, false)
        }

        fun setThemeColor(cookie: String?){
            sharedPreferences.edit { putString(THEME_COLOR, cookie) }
        }

        fun getThemeColor(): String? {
            // When unset, the theme, button background and button font colour getters all return
            // the string read from R.color.vermillion through getString.
            return sharedPreferences.getString(THEME_COLOR, FCApp.getApplication()?.resources?.getString(R.color.vermillion))
        }

        fun setButtonBackgroundColor(cookie: String?){
            sharedPreferences.edit { putString(BUTTON_BACKGROUND_COLOR, cookie) }
        }

        fun getButtonBackgroundColor(): String? {
            return sharedPreferences.getString(BUTTON_BACKGROUND_COLOR, FCApp.getApplication()?.resources?.getString(R.color.vermillion))
        }

        fun setButtonFontColor(s: String?) {
            sharedPreferences.edit { putString(BUTTON_FONT_COLOR, s) }
        }

        fun getButtonFontColor(): String? {
            return sharedPreferences.getString(BUTTON_FONT_COLOR, FCApp.getApplication()?.resources?.getString(R.color.vermillion))
        }

        fun saveHandledNotification(isHandled: String?){
            sharedPreferences.edit { putString(HANDLED_NOTIFICATION, isHandled) }
        }

        fun getIsHandledNotification() : String? {
            // The default is the string "true", so an unset value reads as already handled. Saving
            // null removes the key and brings that default back.
            return sharedPreferences.getString(HANDLED_NOTIFICATION, "true")
        }

        fun saveAppIconRes(res: Int) {
            sharedPreferences.edit { putInt(APP_ICON, res) }
        }

        fun getAppIconRes(): Int{
            // Holds a drawable resource id and falls back to R.drawable.launch_icon when nothing
            // is saved.
            return sharedPreferences.getInt(APP_ICON, R.drawable.launch_icon)
        }

        fun saveMultiTenantEmail(email: String?) {
            sharedPreferences.edit { putString(MULTITENANT_EMAIL, email) }
        }

        fun getMultiTenantEmail() : String? {
            return sharedPreferences.getString(MULTITENANT_EMAIL, null)
        }

        fun saveMessagesLabel(cookie: String?) {
            sharedPreferences.edit { putString(MESSAGES_LABEL, cookie) }
        }

        fun getMessagesLabel(): String {
            // Same fallback as the announcements label, with R.string.messaging_center_title. The
            // !! throws only when the key is absent and the application is null.
            return sharedPreferences.getString(MESSAGES_LABEL, FCApp.getApplication()?.resources?.getString(R.string.messaging_center_title))!!
        }

        fun saveSecurityToken(token: String?){
            SecurePreferences.saveSecurityToken(token)
        }

        fun saveMyIssuesTabSelected(selected: Boolean) {
            sharedPreferences.edit { putBoolean(MY_ISSUES_TAB_SELECTED, selected) }
        }

        fun getMyIssuesTabSelected(): Boolean {
            return sharedPreferences.getBoolean(MY_ISSUES_TAB_SELECTED, false)
        }

        fun saveActivityToLaunch(activityId: String?, communityId: String?) {
            // Packs both ids into one comma-joined string. String.format prints a null argument as
            // "null", so ("7", null) is saved as "7,null". getActivityToLaunch returns the raw
            // string, and splitting it is left to the caller.
            sharedPreferences.edit {  putString(MULTITENANT_ACTIVITY_TO_LAUCN, String.format("%s,%s", activityId, communityId)) }
        }

        fun getActivityToLaunch(): String? {
            return sharedPreferences.getString(MULTITENANT_ACTIVITY_TO_LAUCN, null)
        }

        /**
         * Expression body; its return type is inferred from SecurePreferences.getSecurityToken.
         */
        fun getSecurityToken()  = SecurePreferences.getSecurityToken()

        fun saveNewAnnouncements(number: Int){
            sharedPreferences.edit { putInt(NEW_ANNOUNCEMENTS, number) }
        }

        fun hasNewAnnouncements(): Boolean {
            // True only for a positive count. Zero, negative values and an unset key all give
            // false. hasNewNotification applies the same rule to its own count.
            return getNewAnnouncements() > 0
        }

        fun getNewAnnouncements(): Int{
            return sharedPreferences.getInt(NEW_ANNOUNCEMENTS, 0)
        }

        fun saveNewNotification(numberOfNotifications: Int){
            sharedPreferences.edit { putInt(NEW_NOTIFICATIONS, numberOfNotifications) }
        }

        fun hasNewNotification(): Boolean {
            return getNewNotifications() > 0
        }

        fun getNewNotifications(): Int{
            return sharedPreferences.getInt(NEW_NOTIFICATIONS, 0)
        }

        fun saveIsMember(isMember: Boolean) {
            sharedPreferences.edit { putBoolean(IS_MEMBER, isMember) }
        }

        fun getIsMember(): Boolean{
            // Membership defaults to true while unset.
            return sharedPreferences.getBoolean(IS_MEMBER, true)
        }

        fun saveEnabledLocation(hasLocationEnabled: Boolean) {
            sharedPreferences.edit { putBoolean(IS_LOCATION_ENABLED, hasLocationEnabled) }
        }

        fun hasLocationEnabled(): Boolean {
            return sharedPreferences.getBoolean(IS_LOCATION_ENABLED, false)
        }

        fun saveTopicsEnabled(hasLocationEnabled: Boolean) {
            sharedPreferences.edit { putBoolean(IS_TOPICS_ENABLED, hasLocationEnabled) }
        }

        fun isTopicEnabled(): Boolean {
            return sharedPreferences.getBoolean(IS_TOPICS_ENABLED, false)
        }

        fun saveDismissIconDialog(dismiss: String?, communityName: String?) {
            Logger.i("MyPreferences", String.format("MyPreferences: saveDismissIconDialog: %s", communityName))
            // Opens a separate preferences file named after the community, with each '/' swapped
            // for '_', so "north/east" becomes file "north_east". The value stays out of the main
            // file, and removeAll does not clear it. The !! throws if the application is null.
            val iconPreferences = FCApp.getApplication()?.getSharedPreferences(communityName?.replace('/', '_'), 0)!!
            iconPreferences.edit { putString(DISMISS_ICON_DIALOG, dismiss) }
        }

        fun getIsDialogIconDismissed(communityName: String?): String? {
            Logger.i("MyPreferences", String.format("MyPreferences: getIsDialogIconDismissed: %s", communityName))
            // Needs the same communityName as the save call so that the same file is opened.
            // Returns null when nothing was stored there.
            val iconPreferences = FCApp.getApplication()?.getSharedPreferences(communityName?.replace('/', '_'), 0)!!
            return iconPreferences.getString(DISMISS_ICON_DIALOG, null)
        }

        fun saveReadOnly(isReadOnly: Boolean) {
            sharedPreferences.edit { putBoolean(READ_ONLY, isReadOnly) }
        }

        fun getReadOnly(): Boolean {
            return sharedPreferences.getBoolean(READ_ONLY, false)
        }

        fun saveIsMultitenant(isMultitenant: Boolean) {
            sharedPreferences.edit { putBoolean(IS_MULTITENANT, isMultitenant) }
        }

        fun isMultiTenant(): Boolean {
            return sharedPreferences.getBoolean(IS_MULTITENANT, false)
        }

        fun setLastCheckedTime(timeMillis: Long) {
            sharedPreferences.edit { putLong(LAST_CHECKED_TIME, timeMillis) }
        }

        fun getLastCheckedTime(): Long{
            // Default 0, so an unset check time reads as the epoch.
            return sharedPreferences.getLong(LAST_CHECKED_TIME, 0)
        }

        fun setCoordinate(lat: Float, lng: Float) {
             // Both floats go into one edit block and are applied together.
             sharedPreferences.edit {
                putFloat(COORDINATE_LAT, lat)
                putFloat(COORDINATE_LNG, lng)
            }
        }

        fun getLat(): Float{
            return sharedPreferences.getFloat(COORDINATE_LAT, 0f)
        }

        fun getLong(): Float{
            // Returns the stored longitude, 0f when unset, just as getLat does. A saved (0, 0)
            // cannot be told apart from no coordinate.
            return sharedPreferences.getFloat(COORDINATE_LNG, 0f)
        }

        fun getNewNotificationCount(): String {
            // The count is kept as a string. An absent key gives "0", so the !! does not fire for
            // a missing value.
            return sharedPreferences.getString(NEW_NOTIFICATION_COUNT, "0")!!
        }

        fun setPushCampaignEnabled(enabled: String?){
            sharedPreferences.edit { putString(PUSH_CAPMAIGN_ENABLED, enabled) }
        }

        fun isPushCampaignEnabled(): Boolean {
            // A string-valued flag: unset or "true" reads as enabled, and any other text, such as
            // "false" or "1", reads as disabled. setPushCampaignEnabled(null) removes the key,
            // which brings back enabled. The activity, SMS and email flags below follow the same
            // rule.
            return sharedPreferences.getString(PUSH_CAPMAIGN_ENABLED, "true") == "true"
        }

        fun setPushActivityEnabled(enabled: String?){
            sharedPreferences.edit { putString(PUSH_ACTIVITY_ENABLED, enabled) }
        }

        fun isPushActivityEnabled(): Boolean {
            return sharedPreferences.getString(PUSH_ACTIVITY_ENABLED, "true") == "true"
        }

        fun setSMSCampaignEnabled(enabled: String?){
            sharedPreferences.edit { putString(SMS_CAMPAIGN_ENABLED, enabled) }
        }

        fun isSMSCampaignEnabled(): Boolean {
            return sharedPreferences.getString(SMS_CAMPAIGN_ENABLED, "true") == "true"
        }

        fun setEmailCampaignEnabled(enabled: String?){
            sharedPreferences.edit { putString(EMAIL_CAMPAIGN_ENABLED, enabled) }
        }

        fun isEmailCampaignEnabled(): Boolean {
            return sharedPreferences.getString(EMAIL_CAMPAIGN_ENABLED, "true") == "true"
        }

        fun saveIsMobileRequired(value: Boolean?) {
            // value?.toString() turns null into a key removal, so isMobileRequired then reads its
            // "true" default. saveIsMobileRequired(false) reads back false, and
            // saveIsMobileRequired(null) reads back true.
            sharedPreferences.edit { putString(IS_MOBILE_REQUIRED, value?.toString()) }
        }

        fun isMobileRequired(): Boolean {
            return sharedPreferences.getString(IS_MOBILE_REQUIRED, "true") == "true"
        }

        fun saveShowMobile(value: Boolean?) {
            sharedPreferences.edit { putString(SHOW_MOBILE_NUMBER, value?.toString()) }
        }

        fun isShowingRequired(): Boolean {
            // Reads SHOW_MOBILE_NUMBER with the same "true" default and string comparison.
            return sharedPreferences.getString(SHOW_MOBILE_NUMBER, "true") == "true"
        }

        fun incrementNumberOfShowingAppFeedbackDialog() {
            val numberOfShowingAppFeedbackDialog = getNumberOfShowingAppFeedbackDialog()
            // Same read-then-store increment as the other counters; the count starts from 0 when
            // unset.
            sharedPreferences.edit { putInt(NUMBER_APP_FEEDBACK_DIALOG, numberOfShowingAppFeedbackDialog + 1) }
        }

        fun getNumberOfShowingAppFeedbackDialog(): Int {
            return sharedPreferences.getInt(NUMBER_APP_FEEDBACK_DIALOG, 0)
        }

        fun incrementNumberOfNumberOfFailedLogins() {
            val numberOfFailedLogins = getNumberOfFailedLogins()
            sharedPreferences.edit { putInt(NUMBER_OF_FAILED_LOGINS, numberOfFailedLogins + 1) }
        }

        fun resetNumberOfNumberOfLogins(){
            // Resets the failed-login counter to 0; the LOGINS count kept by incrementLogins is
            // not affected.
            sharedPreferences.edit { putInt(NUMBER_OF_FAILED_LOGINS, 0) }
        }

        fun getNumberOfFailedLogins(): Int {
            return sharedPreferences.getInt(NUMBER_OF_FAILED_LOGINS, 0)
        }

        fun incrementNumberOfTimeOpeningApp() {
            // Counts app openings from 0; resetNumberOfTimeOpeningApp puts it back to 0.
            val numberOfTimeOpeningApp = getNumberOfTimeOpeningApp()
            sharedPreferences.edit { putInt(NUMBER_OF_TIME_OPENING_APP, numberOfTimeOpeningApp + 1) }
        }

        fun resetNumberOfTimeOpeningApp() {
            sharedPreferences.edit { putInt(NUMBER_OF_TIME_OPENING_APP, 0) }
        }

        fun getNumberOfTimeOpeningApp(): Int {
            return sharedPreferences.getInt(NUMBER_OF_TIME_OPENING_APP, 0)
        }

        fun saveLastTimeShownAppFeedbackDialog(date: Date?) {
            // A null date is stored as 0 ms, which the getter turns into Date(0), the epoch,
            // rather than null.
            sharedPreferences.edit { putLong(LAST_SHOWN_APP_FEEDBACK_DIALOG, date?.time ?: 0) }
        }

        fun getLastTimeShownAppFeedbackDialog(): Date {
            // Never null: an unset or null-saved value yields a Date at the epoch.
            // getLastTimeAppOpen behaves the same way.
            val time = sharedPreferences.getLong(LAST_SHOWN_APP_FEEDBACK_DIALOG, 0)
            return Date(time)
        }

        fun saveLastTimeOpenAppDate(date: Date?) {
            sharedPreferences.edit { putLong(LAST_OPEN_APP_DATE, date?.time ?: 0) }
        }

        fun getLastTimeAppOpen(): Date {
            val time = sharedPreferences.getLong(LAST_OPEN_APP_DATE, 0)
            return Date(time)
        }

        fun saveLastTimeSentLocalNotification(date: Date?) {
            sharedPreferences.edit { putLong(LAST_LOCAL_NOTIFICATION, date?.time ?: 0) }
        }

        fun getLastLocalNotification(): Date? {
            val date = sharedPreferences.getLong(LAST_LOCAL_NOTIFICATION, 0)
            // Treats 0 as unset and returns null, unlike the feedback-dialog and app-open getters.
            // A date saved as null, a value never saved and a genuine epoch date all read as null.
            return if (date == 0.toLong()) {
                null
            } else {
                Date(date)
            }
        }

        fun saveLastLoginDate(date: Date?) {
            sharedPreferences.edit { putLong(LAST_LOGIN_DATE, date?.time ?: 0) }
        }

        fun getLastLoginDate(): Date? {
            val date = sharedPreferences.getLong(LAST_LOGIN_DATE, 0)
            // Same 0-to-null rule as getLastLocalNotification.
            return if (date == 0.toLong()) {
                null
            } else {
                Date(date)
            }
        }

        fun saveHasShownRateAppDialog(value: Boolean) {
            sharedPreferences.edit { putBoolean(SHOW_APP_FEEDBACK_DIALOG, value) }
        }

        fun getHashShownRateAppDialog(): Boolean {
            // Reads the SHOW_APP_FEEDBACK_DIALOG flag, false when unset.
            return sharedPreferences.getBoolean(SHOW_APP_FEEDBACK_DIALOG, false)
        }

        fun saveHasSeenPreLoginSlides(value: Boolean) {
            sharedPreferences.edit { putBoolean(HAS_SEEN_PRE_LOGIN_SLIDES, value) }
        }

        fun getHasSeenPreSlides(): Boolean {
            return sharedPreferences.getBoolean(HAS_SEEN_PRE_LOGIN_SLIDES, false);
        }

        fun saveHasSeenSwitchCommunityAlert(value: Boolean) {
            sharedPreferences.edit { putBoolean(SWITCH_COMMUNITY_ALERT, value) }
        }

        fun getHasSeenSwitchCommunityAlert(): Boolean {
            return sharedPreferences.getBoolean(SWITCH_COMMUNITY_ALERT, false);
        }

        fun saveHasSeenSwitchCommunityToolTip(value: Boolean) {
            sharedPreferences.edit { putBoolean(SWITCH_COMMUNITY_TOOL_TIP, value) }
        }

        fun getHasSeenSwitchCommunityToolTip(): Boolean {
            return sharedPreferences.getBoolean(SWITCH_COMMUNITY_TOOL_TIP, false);
        }

        fun saveShowCommunityToolTip(value: Boolean) {
            // Stored as text, like the rich-media flag, so the getter can return null when nothing
            // was saved.
            sharedPreferences.edit { putString(SHOW_COMMUNITY_TOOL_TIP, value.toString()) }
        }

        fun getShowCommunityToolTip(): Boolean? {
            // Returns null when never saved, true only for "true", and false otherwise.
            return sharedPreferences.getString(SHOW_COMMUNITY_TOOL_TIP, null)?.let {  it == "true" };
        }

        fun removeAll(){
            // commit() writes synchronously, and its success result is ignored. The edit blocks
            // above apply in the background instead. SecurePreferences entries and the
            // per-community icon files are left untouched.
            sharedPreferences.edit().clear().commit()
        }

        // Property-style access from Kotlin callers, over the functions above
        @get:JvmName("buttonBackgroundColorValue") val buttonBackgroundColor get() = getButtonBackgroundColor()
        /**
         * Each JvmName renames a property getter so it does not clash on the JVM with the existing
         * function of the same signature. For example, communityId's default getter would be
         * getCommunityId(), but Java sees communityIdValue() instead. Every read goes back to
         * storage, and nothing is cached.
         */
        @get:JvmName("communityIdValue") val communityId get() = getCommunityId()
        @get:JvmName("dynamicLogoUrlValue") val dynamicLogoUrl get() = getDynamicLogoUrl()
        @get:JvmName("dynamicUrlValue") val dynamicUrl get() = getDynamicUrl()
        @get:JvmName("emailValue") val email get() = getEmail()
        @get:JvmName("hasSeenSwitchCommunityToolTipValue") val hasSeenSwitchCommunityToolTip get() = getHasSeenSwitchCommunityToolTip()
        @get:JvmName("hashShownRateAppDialogValue") val hashShownRateAppDialog get() = getHashShownRateAppDialog()
        @get:JvmName("interviewTimeSlotIdValue") val interviewTimeSlotId get() = getInterviewTimeSlotId()
        @get:JvmName("isEmailCampaignEnabledValue") val isEmailCampaignEnabled get() = isEmailCampaignEnabled()
        @get:JvmName("isHidingCardIconsValue") val isHidingCardIcons get() = isHidingCardIcons()
        @get:JvmName("isMultiTenantValue") val isMultiTenant get() = isMultiTenant()
        @get:JvmName("isPushActivityEnabledValue") val isPushActivityEnabled get() = isPushActivityEnabled()
        @get:JvmName("isPushCampaignEnabledValue") val isPushCampaignEnabled get() = isPushCampaignEnabled()
        @get:JvmName("isPushNotificationsEnabledValue") val isPushNotificationsEnabled get() = isPushNotificationsEnabled()
        @get:JvmName("isRewardsEnabledValue") val isRewardsEnabled get() = isRewardsEnabled()
        @get:JvmName("isSMSCampaignEnabledValue") val isSMSCampaignEnabled get() = isSMSCampaignEnabled()
        @get:JvmName("lastLocalNotificationValue") val lastLocalNotification get() = getLastLocalNotification()
        @get:JvmName("lastLoginDateValue") val lastLoginDate get() = getLastLoginDate()
        @get:JvmName("lastTimeAppOpenValue") val lastTimeAppOpen get() = getLastTimeAppOpen()
        @get:JvmName("lastTimeShownAppFeedbackDialogValue") val lastTimeShownAppFeedbackDialog get() = getLastTimeShownAppFeedbackDialog()
        @get:JvmName("messagesLabelValue") val messagesLabel get() = getMessagesLabel()
        @get:JvmName("multiTenantEmailValue") val multiTenantEmail get() = getMultiTenantEmail()
        @get:JvmName("multitenantCommunityValue") val multitenantCommunity get() = getMultitenantCommunity()
        @get:JvmName("nameValue") val name get() = getName()
        /**
         * password and securityToken read from SecurePreferences through their functions on each
         * access.
         */
        @get:JvmName("passwordValue") val password get() = getPassword()
        @get:JvmName("pushTokenValue") val pushToken get() = getPushToken()
        @get:JvmName("readOnlyValue") val readOnly get() = getReadOnly()
        @get:JvmName("securityTokenValue") val securityToken get() = getSecurityToken()
        @get:JvmName("themeColorValue") val themeColor get() = getThemeColor()
        @get:JvmName("userIdValue") val userId get() = getUserId()
        @get:JvmName("userNameValue") val userName get() = getUserName()
        @get:JvmName("numberOfShowingAppFeedbackDialogValue") val numberOfShowingAppFeedbackDialog get() = getNumberOfShowingAppFeedbackDialog()
        /**
         * Each read returns a fresh list, so changes to it are not stored unless they are passed
         * to saveCommunities.
         */
        @get:JvmName("savedCommunitiesValue") val savedCommunities get() = getSavedCommunities()
    }

}
