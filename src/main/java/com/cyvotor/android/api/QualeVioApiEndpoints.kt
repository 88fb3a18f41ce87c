/*
 * Declares the app's whole HTTP API as a Retrofit interface, where each method maps to one server
 * path and Retrofit builds the request from the annotations when the method is called. Every
 * method returns an RxJava 1 Observable; with Retrofit's RxJava adapter the request is sent only
 * on subscription, and each new subscription sends it again. Most bodies decode into an
 * ApiResponse wrapper around a model type, but a few decode straight into the model. GET methods
 * put their arguments in the query string, form methods send @Field values as a url-encoded body,
 * and multipart methods send named RequestBody parts plus file parts. By field name,
 * generatePreAuth, preAuth and containerLogin form a chain from a passwordless token to a secret
 * token to a login.
 */
package com.cyvotor.android.api

import com.cyvotor.android.api.model.AccountSettingsBean
import com.cyvotor.android.api.model.Activities
import com.cyvotor.android.api.model.Alert
import com.cyvotor.android.api.model.AnnouncementsBean
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.AppConfig
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.api.model.AttachmentApiResponse
import com.cyvotor.android.api.model.AttachmentsApiResponse
import com.cyvotor.android.api.model.Author
import com.cyvotor.android.api.model.AvailableRewardsBean
import com.cyvotor.android.api.model.CategoryDetail
import com.cyvotor.android.api.model.CatogoriesListBean
import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.api.model.CommentPost
import com.cyvotor.android.api.model.CommentWrapper
import com.cyvotor.android.api.model.CommentsListBean
import com.cyvotor.android.api.model.CommunitiesWrapper
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentBean
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.api.model.GeoLocationCheckIn
import com.cyvotor.android.api.model.HomeDataBean
import com.cyvotor.android.api.model.IssueCommentWrapper
import com.cyvotor.android.api.model.IssueCommentsWrapper
import com.cyvotor.android.api.model.IssueDetailsWrapper
import com.cyvotor.android.api.model.IssuePriorityScoreTypesWrapper
import com.cyvotor.android.api.model.IssueTypesWrapper
import com.cyvotor.android.api.model.IssuesWrapper
import com.cyvotor.android.api.model.Login
import com.cyvotor.android.api.model.MemberForumDetail
import com.cyvotor.android.api.model.Notification
import com.cyvotor.android.api.model.PostLogin
import com.cyvotor.android.api.model.PreLogin
import com.cyvotor.android.api.model.PrepareVideoUpload
import com.cyvotor.android.api.model.ProfileQuestionAnswersBean
import com.cyvotor.android.api.model.ProjectModelWrapper
import com.cyvotor.android.api.model.ProjectsListModel
import com.cyvotor.android.api.model.PushSettings
import com.cyvotor.android.api.model.RatingCount
import com.cyvotor.android.api.model.RedeemedRewardsBean
import com.cyvotor.android.api.model.Reward
import com.cyvotor.android.api.model.RewardUserInfo
import com.cyvotor.android.api.model.SMSCampaign
import com.cyvotor.android.api.model.SecretTokenWrapper
import com.cyvotor.android.api.model.SendToUpdateCode
import com.cyvotor.android.api.model.SortType
import com.cyvotor.android.api.model.SupportSubjects
import com.cyvotor.android.api.model.SurveysApiResponse
import com.cyvotor.android.api.model.TopicDetailsBean
import com.cyvotor.android.api.model.TopicsListBean
import com.cyvotor.android.api.model.UpdateType
import com.cyvotor.android.api.model.UploadApiResponse
import com.cyvotor.android.api.model.User
import com.cyvotor.android.api.model.UserContentModule
import com.cyvotor.android.api.model.VideoSessionReady
import com.cyvotor.android.api.model.VideoSessionToken
import com.cyvotor.android.api.model.VoteType

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import rx.Observable

interface QualeVioApiEndpoints {

    @GET("/api/preLoginSettings")
    fun preLogin(): Observable<ApiResponse<PreLogin>>

    @GET("/api/appConfig")
    fun getAppConfig(): Observable<ApiResponse<AppConfig>>

    /**
     * Shares /api/login with login but posts one secretToken field instead of a name and password.
     * preAuth is the method that returns a SecretTokenWrapper, and it takes the passwordlessToken
     * produced by the passwordlessToken endpoint that generatePreAuth calls.
     */
    @FormUrlEncoded
    @POST("/api/login")
    fun containerLogin(@Field("secretToken") token: String): Observable<ApiResponse<Any>>

    /**
     * A null timeZone drops that field, so the form then carries only name and password. Values
     * are form-encoded, so an & or = inside a password is escaped and does not split the field.
     */
    @FormUrlEncoded
    @POST("/api/login")
    fun login(
        @Field("name") name: String,
        @Field("password") pwd: String,
        @Field("timeZone") timeZone: String?
    ): Observable<ApiResponse<Login>>

    /**
     * The country code and the digits are separate required fields; sendVerificationCode and
     * updateAccount send the same pair under the same keys.
     */
    @FormUrlEncoded
    @POST("/api/phoneVerification")
    fun firstTimePhoneVerification(
        @Field("mobileCountryCode") countryCode: String,
        @Field("mobileDigits") mobileNumber: String,
        @Field("mobileVerificationCode") textVerificationCode: String
    ): Observable<ApiResponse<Author>>

    /**
     * The value goes out under the form key name, the same key login uses for its first
     * credential, even though the Kotlin parameter is called email.
     */
    @FormUrlEncoded
    @POST("/api/resetPassword")
    fun forgotPassword(@Field("name") email: String): Observable<ApiResponse<Any>>

    @POST("/api/logout")
    fun logout(): Observable<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/updateTimeZone")
    fun updateTimeZone(@Field("timeZone") timeZone: String): Observable<ApiResponse<Any>>

    @GET("/api/getProfileQuestions")
    fun getProfileQuestions(): Observable<ApiResponse<ProfileQuestionAnswersBean>>

    /**
     * The annotation has no path, so the whole target comes from the argument: a relative value
     * resolves against the base URL and an absolute one replaces it. No body is sent, so any
     * answers being saved have to travel inside that URL.
     */
    @POST
    fun saveProfileQuestions(@Url questions: String): Observable<ApiResponse<Any>>

    /**
     * Each array element becomes its own query pair: type ["a","b"] with offset 0 and count 20
     * yields ?type=a&type=b&offset=0&count=20. An empty array adds no type parameter at all.
     */
    @GET("/api/userActivities")
    fun getUserActivities(
        @Query("type") type: Array<String>,
        @Query("offset") offset: Int,
        @Query("count") count: Int
    ): Observable<ApiResponse<Activities>>

    @GET("/api/announcements")
    fun getAnnouncements(): Observable<ApiResponse<AnnouncementsBean>>

    /**
     * Only count is sent; the client has no offset parameter here to ask for later pages.
     */
    @GET("/api/notifications")
    fun getNotifications(@Query("count") count: Int): Observable<ApiResponse<Notification>>

    /**
     * deviceEnabled is sent as the text true or false, and a null zone drops the timeZone field.
     */
    @FormUrlEncoded
    @POST("/api/registerPushNotificationToken")
    fun registerPushNotificationToken(
        @Field("type") osType: String,
        @Field("token") token: String,
        @Field("timeZone") zone: String?,
        @Field("deviceEnabled") enabled: Boolean
    ): Observable<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/disablePushNotification")
    fun disablePushNotification(@Field("disabled") disabled: Boolean): Observable<ApiResponse<Any>>

    @GET("/api/alert")
    fun getAlerts(): Observable<ApiResponse<Alert>>

    /**
     * Both sizes go in the query as integers, so 1080 by 1920 yields
     * ?screenWidth=1080&screenHeight=1920.
     */
    @GET("/api/postLoginSettings")
    fun postLogin(
        @Query("screenWidth") width: Int,
        @Query("screenHeight") height: Int
    ): Observable<ApiResponse<PostLogin>>

    /**
     * Redeem a reward
     */
    @GET("/api/redeemReward/{rewardId}")
    fun getRedeemedReward(@Path("rewardId") id: String): Observable<ApiResponse<Reward>>

    @GET("/api/rewardsCatalog")
    fun getRewards(): Observable<ApiResponse<AvailableRewardsBean>>

    /**
     * The body is decoded straight into PushSettings with no ApiResponse wrapper.
     * postSubscriptionSettings writes to the same path with POST.
     */
    @GET("/api/subscriptionSettings")
    fun getPushSettings(): Observable<PushSettings>

    /**
     * Each call sends all four flags as true or false, so none of them can be left out by
     * omission.
     */
    @FormUrlEncoded
    @POST("/api/subscriptionSettings")
    fun postSubscriptionSettings(
        @Field("smsCampaignEnabled") smsCampaignEnabled: Boolean,
        @Field("notificationEnabled") notificationEnabled: Boolean,
        @Field("campaignEnabled") isCampaignEnabled: Boolean,
        @Field("emailCampaignEnabled") emailCampaignEnabled: Boolean
    ): Observable<ApiResponse<Any>>

    /**
     * Get details of a topic
     */
    @GET("/api/topic/{topicId}")
    fun getTopic(
        @Path("topicId") id: String,
        @Query("offset") offset: Int,
        @Query("count") count: Int
    ): Observable<ApiResponse<TopicDetailsBean>>

    /**
     * Get a list of topics
     */
    @GET("/api/topics")
    fun getTopics(
        @Query("offset") offset: Int,
        @Query("count") count: Int
    ): Observable<ApiResponse<TopicsListBean>>

    /**
     * Get a list of member forum content
     */
    @GET("/api/userContentModule/{contentId}")
    fun getMemberForumContent(
        @Path("contentId") id: String,
        @Query("offset") offset: Int,
        @Query("count") count: Int,
        @Query("sort") sort: String? = null
    ): Observable<ApiResponse<MemberForumDetail>>

    /**
     * Get a list of categories
     */
    @GET("/api/contentCategories")
    fun getContentCategories(@Query("count") count: Int): Observable<ApiResponse<CatogoriesListBean>>

    /**
     * Get all activities of a category.
     * Should be used to get a paginated list.
     */
    @GET("/api/contentCategory/{categoryId}")
    fun getContentCategory(
        @Path("categoryId") id: String,
        @Query("offset") offset: Int,
        @Query("count") count: Int
    ): Observable<ApiResponse<CategoryDetail>>

    /**
     * featuredLimit defaults to 100 for Kotlin callers that omit it, while an explicit null
     * removes it: getHomeContent(0, 10) sends ?offset=0&count=10&featuredLimit=100, but
     * getHomeContent(0, 10, null) sends only offset and count.
     */
    @GET("/api/home")
    fun getHomeContent(
        @Query("offset") offset: Int,
        @Query("count") count: Int,
        @Query("featuredLimit") carouselCount: Int? = 100
    ): Observable<ApiResponse<HomeDataBean>>

    @GET("/api/content/{contentId}")
    fun getContent(@Path("contentId") id: String): Observable<ApiResponse<ContentBean>>

    /**
     * sort defaults to null and is then omitted, leaving just offset and count in the query.
     */
    @GET("/api/contentComments/{contentId}")
    fun getContentComments(
        @Path("contentId") id: String,
        @Query("offset") offset: Int,
        @Query("count") count: Int,
        @Query("sort") sort: String? = null
    ): Observable<ApiResponse<CommentsListBean>>

    @GET("/api/contentComment/{commentId}")
    fun getContentComment(@Path("commentId") id: String): Observable<ApiResponse<CommentWrapper>>

    /**
     * The path key is contentId even though the Kotlin parameter is activityId, and count limits
     * how many attachments are asked for.
     */
    @GET("/api/contentAttachments/{contentId}")
    fun getActivityAttachments(
        @Path("contentId") activityId: String,
        @Query("count") attachmentsCount: Int
    ): Observable<ApiResponse<AttachmentsApiResponse>>

    @GET("/api/contentAttachment/{attachmentId}")
    fun getActivityAttachment(@Path("attachmentId") id: String): Observable<ApiResponse<AttachmentApiResponse>>

    @Multipart
    @POST("/api/content/postAttachments")
    fun postContentAttachment(
        @Query("contentId") contentId: String,
        @Query("attachmentsCount") attachmentsCount: Int,
        @Query("title1") title: String,
        @Query("description1") description: String,
        @Part file: MultipartBody.Part
    ): Observable<ApiResponse<AttachmentsApiResponse>>

    /**
     * A null communityId is left out of the form. The response type matches
     * getPreLoginCommunities, so both yield a CommunitiesWrapper.
     */
    @FormUrlEncoded
    @POST("/api/passwordlessToken/generate")
    fun generatePreAuth(
        @Field("deviceId") deviceId: String,
        @Field("email") email: String,
        @Field("communityId") communityId: String?
    ): Observable<ApiResponse<CommunitiesWrapper>>

    /**
     * A null email drops the query parameter, so the bare path is requested.
     */
    @GET("/api/preLoginCommunities")
    fun getPreLoginCommunities(@Query("email") email: String?): Observable<ApiResponse<CommunitiesWrapper>>

    @GET("/api/contentSurveys/{contentId}")
    fun getActivitySurveys(@Path("contentId") id: String): Observable<ApiResponse<SurveysApiResponse>>

    /**
     * The text parts are RequestBody values, so the caller sets each one's media type. An empty
     * file list adds no file parts, and the named parts still fill the body. The two Boolean parts
     * are turned into bodies by the configured converter.
     */
    @Multipart
    @POST("/api/contentComment/post")
    fun postComment(
        @Part("contentId") activityId: RequestBody,
        @Part("message") message: RequestBody,
        @Part("title1") signatureTitle: RequestBody,
        @Part("description1") signatureDescription: RequestBody,
        @Part("privateComment") isPrivate: Boolean,
        @Part("hasAttachment") hasAttachment: Boolean,
        @Part file: ArrayList<MultipartBody.Part>
    ): Observable<ApiResponse<CommentPost>>

    @FormUrlEncoded
    @POST("/api/contentComment/like")
    fun likeContentComment(
        @Field("contentId") contentId: String,
        @Field("commentId") commentId: String
    ): Observable<ApiResponse<Comment>>

    /**
     * Uses the same part layout as postComment plus parentCommentId, which names the comment being
     * answered.
     */
    @Multipart
    @POST("/api/contentComment/reply")
    fun replyComment(
        @Part("contentId") contentId: RequestBody,
        @Part("parentCommentId") commentId: RequestBody,
        @Part("message") message: RequestBody,
        @Part("title1") signatureTitle: RequestBody,
        @Part("description1") signatureDescription: RequestBody,
        @Part("privateComment") isPrivate: Boolean,
        @Part("hasAttachment") hasAttachment: Boolean,
        @Part file: ArrayList<MultipartBody.Part>
    ): Observable<ApiResponse<CommentPost>>

    /**
     * Both ids are required form fields; the response carries no model, only the ApiResponse
     * wrapper.
     */
    @FormUrlEncoded
    @POST("/api/contentComment/delete")
    fun deleteComment(
        @Field("contentId") contentId: String,
        @Field("commentId") commentId: String
    ): Observable<ApiResponse<Any>>

    /**
     * Sends the full new message as one form field. There is no file parameter, so attachments are
     * not part of an edit.
     */
    @FormUrlEncoded
    @POST("/api/contentComment/edit")
    fun editComment(
        @Field("contentId") contentId: String,
        @Field("commentId") commentId: String,
        @Field("message") message: String
    ): Observable<ApiResponse<CommentPost>>

    /**
     * The four flag calls share one shape: the ids that locate the target plus a free-text reason,
     * all as required form fields. They differ only in path and in how many ids they need.
     */
    @FormUrlEncoded
    @POST("/api/content/flag")
    fun flagContent(
        @Field("contentId") contentId: String,
        @Field("reason") reason: String
    ): Observable<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/contentComment/flag")
    fun flagContentComment(
        @Field("contentId") contentId: String,
        @Field("commentId") commentId: String,
        @Field("reason") reason: String
    ): Observable<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/contentAttachment/flag")
    fun flagContentAttachment(
        @Field("contentId") contentId: String,
        @Field("attachmentId") attachmentId: String,
        @Field("reason") reason: String
    ): Observable<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/contentAttachmentComment/flag")
    fun flagContentAttachmentComment(
        @Field("contentId") contentId: String,
        @Field("commentId") commentId: String,
        @Field("attachmentId") attachmentId: String,
        @Field("reason") reason: String
    ): Observable<ApiResponse<Any>>

    /**
     * Returns the liked item's model, ApiResponse<Content>, rather than the bare wrapper the flag
     * calls get back.
     */
    @FormUrlEncoded
    @POST("/api/content/like")
    fun likeContent(@Field("contentId") contentId: String): Observable<ApiResponse<Content>>

    @FormUrlEncoded
    @POST("/api/contentAttachment/like")
    fun likeContentAttachment(
        @Field("contentId") contentId: String,
        @Field("attachmentId") attachmentId: String
    ): Observable<ApiResponse<Attachment>>

    /**
     * Needs all three ids because an attachment comment is addressed through its content and its
     * attachment.
     */
    @FormUrlEncoded
    @POST("/api/contentAttachmentComment/like")
    fun likeContentAttachmentComments(
        @Field("contentId") contentId: String,
        @Field("attachmentId") attachmentId: String,
        @Field("commentId") commentId: String
    ): Observable<ApiResponse<Comment>>

    @FormUrlEncoded
    @POST("/api/contentAttachmentComment/delete")
    fun deleteContentAttachmentComment(
        @Field("contentId") contentId: String,
        @Field("commentId") commentId: String,
        @Field("attachmentId") attachmentId: String
    ): Observable<ApiResponse<Any>>

    /**
     * score is sent as decimal text with no range check in this declaration, and the reply is a
     * RatingCount.
     */
    @FormUrlEncoded
    @POST("/api/content/rate")
    fun rateActivity(
        @Field("contentId") activityId: String,
        @Field("score") rating: Int
    ): Observable<ApiResponse<RatingCount>>

    /**
     * Same shape as rateActivity, keyed by attachmentId alone with no content id.
     */
    @FormUrlEncoded
    @POST("/api/contentAttachment/rate")
    fun rateAttachment(
        @Field("attachmentId") attachmentId: String,
        @Field("score") rating: Int
    ): Observable<ApiResponse<RatingCount>>

    @GET("/api/getUserAccount")
    fun getUserAccount(): Observable<ApiResponse<AccountSettingsBean>>

    @FormUrlEncoded
    @POST("/api/saveUserAccount")
    fun saveUserAccount(@FieldMap userData: MutableMap<String, String?>): Observable<ApiResponse<AccountSettingsBean>>

    /**
     * Every text field, including attachmentsCount, is a RequestBody, so the count is sent as
     * whatever text that body holds. fileData supplies the files as already-named parts; a count
     * of 2 would go alongside two parts in the list.
     */
    @Multipart
    @POST("/api/userContent/post")
    fun postUserContent(
        @Part("moduleId") modelId: RequestBody,
        @Part("title") contentTitle: RequestBody,
        @Part("description") contentDescription: RequestBody,
        @Part("widgetBlurb") widgetBlurb: RequestBody,
        @Part("attachmentsCount") attachmentCount: RequestBody,
        @Part fileData: ArrayList<MultipartBody.Part>
    ): Observable<ApiResponse<UserContentModule>>

    /**
     * Uses the same GET path as getRedeemedReward but decodes the body as
     * ApiResponse<RedeemedRewardsBean> instead of ApiResponse<Reward>. Both are GET requests.
     */
    @GET("/api/redeemReward/{rewardId}")
    fun redeemReward(@Path("rewardId") id: String): Observable<ApiResponse<RedeemedRewardsBean>>

    @GET("/api/userRewardsHistory")
    fun getRewardHistory(): Observable<ApiResponse<RedeemedRewardsBean>>

    @GET("/api/getRewardUserInfo")
    fun getRewardUserInfo(): Observable<ApiResponse<RewardUserInfo>>

    /**
     * Every field is nullable and any null one is left out of the form; a call that sets only
     * email, firstName and lastName sends just those three.
     */
    @FormUrlEncoded
    @POST("/api/saveRewardUserInfo")
    fun saveRewardUserInfo(
        @Field("email") email: String?,
        @Field("firstName") firstName: String?,
        @Field("lastName") lastName: String?,
        @Field("addressLine1") address1: String?,
        @Field("addressLine2") address2: String?,
        @Field("city") city: String?,
        @Field("state") state: String?,
        @Field("zip") zipCode: String?
    ): Observable<ApiResponse<RewardUserInfo>>

    /**
     * Uses postComment's layout without privateComment, adding attachmentId so the comment lands
     * on an attachment's thread.
     */
    @Multipart
    @POST("/api/contentAttachmentComment/post")
    fun postAttachmentComment(
        @Part("contentId") contentId: RequestBody,
        @Part("attachmentId") attachmentId: RequestBody,
        @Part("message") message: RequestBody,
        @Part("title1") signatureTitle: RequestBody,
        @Part("description1") signatureDescription: RequestBody,
        @Part("hasAttachment") hasAttachment: Boolean,
        @Part attachment: ArrayList<MultipartBody.Part>
    ): Observable<ApiResponse<CommentPost>>

    /**
     * Unlike getContentComments, it sends no offset, count or sort, only the attachment id in the
     * path.
     */
    @GET("/api/contentAttachmentComments/{attachmentId}")
    fun getContentAttachmentComments(@Path("attachmentId") id: String ): Observable<ApiResponse<CommentsListBean>>

    @FormUrlEncoded
    @POST("/api/contentAttachmentComment/edit")
    fun editContentAttachmentComment(
        @Field("contentId") contentId: String,
        @Field("attachmentId") attachmentId: String,
        @Field("commentId") commentId: String,
        @Field("message") message: String
    ): Observable<ApiResponse<CommentPost>>

    /**
     * pushNotificationOpened and pushNotificationDelivered post the same campaignId field to two
     * different paths.
     */
    @FormUrlEncoded
    @POST("/api/pushNotificationOpened")
    fun pushNotificationOpened(@Field("campaignId") id: String): Observable<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/pushNotificationDelivered")
    fun pushNotificationDelivered(@Field("campaignId") id: String): Observable<ApiResponse<Any>>

    @GET("/api/messaging/support")
    fun getSupportSubjects(): Observable<ApiResponse<SupportSubjects>>

    @FormUrlEncoded
    @POST("/api/messaging/support")
    fun postSupportMessage(@Field("subject") subject: String,
                           @Field("message") message: String): Observable<ApiResponse<Any>>

    /**
     * Exchanges a deviceId and a passwordlessToken for a SecretTokenWrapper. The deviceId key
     * matches the one generatePreAuth sends.
     */
    @FormUrlEncoded
    @POST("/api/secretToken/generate")
    fun preAuth(
        @Field("deviceId") deviceId: String,
        @Field("passwordlessToken") token: String
    ): Observable<ApiResponse<SecretTokenWrapper>>

    /**
     * Posts to /api/changePassword with the old password and the new one twice. forgotPassword is
     * the method that calls /api/resetPassword.
     */
    @FormUrlEncoded
    @POST("/api/changePassword")
    fun resetPassword(
        @Field("oldPassword") oldPassword: String,
        @Field("password") newPassword: String,
        @Field("confirmPassword") confirmPassword: String
    ): Observable<ApiResponse<Any>>

    /**
     * image must be a complete MultipartBody.Part with its own form name, since the annotation
     * gives none.
     */
    @Multipart
    @POST("/api/uploadAvatar")
    fun uploadAvatarImage(@Part image: MultipartBody.Part): Observable<ApiResponse<Author>>

    /**
     * Every field except type is nullable and dropped when null, so one method serves several
     * kinds of update, told apart by type. skip defaults to null and is sent only when passed. A
     * password change that sets only oldPassword, password, confirmPassword and type sends exactly
     * those four fields.
     */
    @FormUrlEncoded
    @POST("/api/updateAccount")
    fun updateAccount(
        @Field("oldEmail") oldEmail: String?,
        @Field("email") email: String?,
        @Field("confirmEmail") confirmEmail: String?,
        @Field("mobileDigits") mobileDigit: String?,
        @Field("mobileCountryCode") countryCode: String?,
        @Field("mobileVerificationCode") verificationCode: String?,
        @Field("oldPassword") oldPassword: String?,
        @Field("password") password: String?,
        @Field("confirmPassword") confirmPassword: String?,
        @Field("type") type: UpdateType,
        @Field("skip") skipVerificationSettingChange: Boolean? = null
    ): Observable<ApiResponse<AccountSettingsBean>>

    //  Generate a verification code to update account settings for site account
    @FormUrlEncoded
    @POST("/api/generateUpdateCodeVerification")
    fun generateUpdateCodeVerification(@Field("sendTo") sendToType: SendToUpdateCode): Observable<ApiResponse<User>>

    // Validate the verification code for site account
    @FormUrlEncoded
    @POST("/api/validateUpdateCodeVerification")
    fun validateUpdateCodeVerification(@Field("code") code: String): Observable<ApiResponse<AccountSettingsBean>>

    //  for SMS Follow up campaigns
    @POST
    fun smsCallback(@Url url: String): Observable<SMSCampaign>

    /**
     * This is the only fixed path outside /api; its leading slash still roots it at the host.
     */
    @FormUrlEncoded
    @POST("/mobile/sendVerificationCode")
    fun sendVerificationCode(@Field("mobileCountryCode") mobileCountryCode: String,
                             @Field("mobileDigits") mobileDigits: String): Observable<ApiResponse<Any>>

    //  Submits quick poll answers as a request body
    @POST("/api/submitQuickPollResponse")
    fun submitQuickPollResponse(@Body requestBodyJackson: RequestBody?): Observable<ContentModulesBean>

    //  Saves the answers to a single quick poll question
    @FormUrlEncoded
    @POST("/api/quickPollResponse")
    fun saveQuickPollResponse(
        @Field("questionId") questionId: String?,
        @Field("answerIds") answerIds: String,
        @Field("contentModuleId") contentModuleId: String
    ): Observable<ContentModulesBean>

    /**
     * count defaults to 100 and is left out when null is passed. The issue calls below send their
     * Int ids as decimal text.
     */
    @GET("/api/issueProjects")
    fun getProjects(@Query("count") count: Int? = 100): Observable<ApiResponse<ProjectsListModel>>

    @GET("/api/issueProjects/project")
    fun getProjectDetails(@Query("id") id: Int): Observable<ApiResponse<ProjectModelWrapper>>

    /**
     * Uses the same id query key as getProjectDetails.
     */
    @GET("/api/issueTypes")
    fun getIssuesTypes(@Query("id") id: Int): Observable<ApiResponse<IssueTypesWrapper>>

    /**
     * priorityScore is a required String, while projectId and the two type ids are nullable Ints
     * that drop out when null. issueId and url default to null and are omitted, so a plain call
     * posts at most six fields, while setting issueId also names an existing issue.
     */
    @FormUrlEncoded
    @POST("/api/issue/save")
    fun postIssue(@Field("projectId") projectId: Int?,
                  @Field("title") title: String,
                  @Field("description") description: String,
                  @Field("issueTypeId") issueTypeId: Int?,
                  @Field("priorityScore") priorityScore: String,
                  @Field("issuePriorityScoreTypeId") issuePriorityScoreTypeId: Int?,
                  @Field("issueId") issueId: Int? = null,
                  @Field("url") url: String? = null): Observable<ApiResponse<IssueDetailsWrapper>>

    @FormUrlEncoded
    @POST("/api/issue/delete")
    fun deleteIssue(@Field("issueId") id: Int): Observable<ApiResponse<Any>>

    /**
     * Every filter is nullable and omitted by default except sortType, which defaults to
     * SortType.desc and is always sent. getIssues(7) therefore sends id=7 plus the SortType.desc
     * value and nothing else.
     */
    @GET("/api/listIssues")
    fun getIssues(@Query("id") projectId: Int?,
                  @Query("searchStr") searchStr: String? = null,
                  @Query("type") type: Int? = null,
                  @Query("sortType") sortType: SortType = SortType.desc,
                  @Query("offset") offset: Int? = null,
                  @Query("count") count: Int? = null,
                  @Query("myTicketsEnabled") myTicketsEnabled: Boolean? = null): Observable<ApiResponse<IssuesWrapper>>

    @GET("/api/issuePriorityScoreTypes")
    fun getIssuePriorityScores(): Observable<ApiResponse<IssuePriorityScoreTypesWrapper>>

    @GET("/api/issue/edit")
    fun getIssueDetails(@Query("id") id: Int): Observable<ApiResponse<IssueDetailsWrapper>>

    /**
     * Follows the same paging and sort defaults as getIssues, keyed by the issue id.
     */
    @GET("/api/issue/comments")
    fun getIssueComments(@Query("id") id: Int,
                         @Query("sortType") sortType: SortType = SortType.desc,
                         @Query("offset") offset: Int? = null,
                         @Query("count") count: Int? = null): Observable<ApiResponse<IssueCommentsWrapper>>

    /**
     * A null issue id leaves only voteType in the form.
     */
    @FormUrlEncoded
    @POST("/api/issue/vote")
    fun postIssueVote(@Field("issueId") id: Int?,
                      @Field("voteType") voteType: VoteType): Observable<ApiResponse<IssueDetailsWrapper>>

    /**
     * id defaults to null and is then omitted. hasAttachments is posted under the key attachments
     * as the text true or false, not as file data, since this is a form request.
     */
    @FormUrlEncoded
    @POST("/api/issue/comment")
    fun postIssueComment(@Field("id") id: Int? = null,
                         @Field("issueId") ticketId: Int?,
                         @Field("message") message: String?,
                         @Field("attachments") hasAttachments: Boolean): Observable<ApiResponse<IssueCommentWrapper>>

    /**
     * Called with no argument, the form is sent with no fields at all.
     */
    @FormUrlEncoded
    @POST("/api/issue/comment/delete")
    fun deleteIssueComment(@Field("issueCommentId") id: Int? = null): Observable<ApiResponse<IssueCommentWrapper>>

    // Video Activity
    @Multipart
    @POST("/api/uploadFile")
    fun uploadFile(@Part("fileClass") fileClass: RequestBody,
                   @Part("referenceId") referenceId: RequestBody,
                   @Part file: MultipartBody.Part): Observable<UploadApiResponse>

    /**
     * totalBytes is a Long, so sizes beyond the Int range fit. The response decodes into
     * PrepareVideoUpload with no ApiResponse wrapper.
     */
    @FormUrlEncoded
    @POST("/api/prepareVideoUpload")
    fun prepareVideoUpload(@Field("fileClass") content: String,
                           @Field("referenceId") referenceId: String,
                           @Field("originalName") originalName: String,
                           @Field("totalBytes") totalBytes: Long): Observable<PrepareVideoUpload>

    /**
     * uploadSucceeded lets the caller report a failed transfer as well as a finished one for the
     * file id it names.
     */
    @FormUrlEncoded
    @POST("/api/finalizeVideoUpload")
    fun finalizeVideoUpload(@Field("uploadedFileId") uploadedFileId: String,
                            @Field("uploadSucceeded") uploadSucceeded: Boolean): Observable<ApiResponse<Any>>

    /**
     * scheduleVideoSession and scheduleEventSession post identical field sets, id and contentId,
     * to different paths.
     */
    @FormUrlEncoded
    @POST("/api/videoSession/schedule")
    fun scheduleVideoSession(@Field("id") sessionId: String,
                             @Field("contentId") contentId: String): Observable<ApiResponse<Any>>

    /**
     * A GET keyed by the session id whose body decodes straight into VideoSessionReady.
     */
    @GET("/api/videoSession/isReady")
    fun isVideoSessionReady(@Query("id") sessionId: String): Observable<VideoSessionReady>

    /**
     * A POST that carries its only argument in the query string; with no body parameter, Retrofit
     * sends an empty body.
     */
    @POST("/api/videoSession/getToken")
    fun getToken(@Query("id") sessionId: String): Observable<ApiResponse<VideoSessionToken>>

    @FormUrlEncoded
    @POST("/api/videoSession/cancel")
    fun cancelVideoSession(@Field("id") sessionId: String): Observable<ApiResponse<Any>>

    /**
     * Posts the session under the key sid instead of the id key the other video session calls use.
     */
    @FormUrlEncoded
    @POST("/api/videoSession/connectMember")
    fun updateMemberVideoSession(@Field("sid") videoId: String,
                                 @Field("interviewTimeSlotId") timeSlotId: String): Observable<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("/api/eventSession/schedule")
    fun scheduleEventSession(@Field("id") videoId: String,
                             @Field("contentId") contentId: String): Observable<ApiResponse<Any>>

    /**
     * Posts the same single id field as cancelVideoSession, to the event path.
     */
    @FormUrlEncoded
    @POST("/api/eventSession/cancel")
    fun cancelEventSession(@Field("id") videoId: String): Observable<ApiResponse<Any>>

    /**
     * Both checkIn overloads post to /api/location/checkin. This one adds refid and lets type and
     * refType be null, which drops them from the form.
     */
    @FormUrlEncoded
    @POST("/api/location/checkin")
    fun checkIn(@Field("latitude") lat: Double,
                @Field("longitude") lng: Double,
                @Field("refid") refid: String,
                @Field("type") type: String?,
                @Field("reftype") refType: String?): Observable<ApiResponse<GeoLocationCheckIn>>

    /**
     * This shorter overload requires type and sends no reference fields. Kotlin picks an overload
     * by argument count, so three arguments select this one.
     */
    @FormUrlEncoded
    @POST("/api/location/checkin")
    fun checkIn(@Field("latitude") lat: Double,
                @Field("longitude") lng: Double,
                @Field("type") type: String): Observable<ApiResponse<GeoLocationCheckIn>>

    /**
     * A POST with no parameters, sent with an empty body like logout.
     */
    @POST("/api/acceptGDPR")
    fun acceptGPDR(): Observable<ApiResponse<Any>>

}
