/*
 * Decides how a loaded activity is shown once rich-media availability is known. When rich media is
 * off, or the activity is read-only or archived, it copies flags from
 * presenter.activityApiResponse onto the presenter. It then either shows the disqualification
 * message and stops, or processes the response when not geo-locked and loads surveys, attachments
 * and comments. Otherwise it opens RichMediaActivity for the same contentId.
 */
package com.cyvotor.android.activity.presenter

import android.app.Activity
import android.content.Intent

import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.ContentBean
import com.cyvotor.android.rich_media.RichMediaActivity

internal class LoadActivityResponseLambda(
    private val presenter: ActivityDetailPresenter,
    private val response: ApiResponse<ContentBean>
) : (Boolean) -> Unit {
    override fun invoke(isRichMediaEnabled: Boolean) {
        // isArchived here is the presenter's value from before this call, and it is overwritten
        // from the response below.
        if (!isRichMediaEnabled || presenter.isReadOnly || presenter.isArchived) {
            presenter.mView.setShowGeoUnLockedMessageLayout(false)
            presenter.isGeoLocked = presenter.processGeoLockedActivity(response)
            // These flags come from presenter.activityApiResponse, not from the response passed
            // in, and each !! throws if the data or the flag is missing.
            presenter.isPostingAttachmentEnabled =
                presenter.activityApiResponse!!.data?.content?.attachToContentEnabled!!
            presenter.isPostingAttachmentsToCommentsEnabled =
                presenter.activityApiResponse!!.data?.content?.attachToCommentsEnabled!!
            presenter.isPrivateCommentsEnabled =
                presenter.activityApiResponse?.data?.content?.isPrivateCommentsAllowed!!
            presenter.isPrivateCommentsForced =
                presenter.activityApiResponse?.data?.content?.isPrivateCommentsForced!!
            presenter.isArchived =
                presenter.activityApiResponse?.data?.content?.isArchived!!

            presenter.isDisqualified =
                presenter.activityApiResponse?.data?.content?.showSurveyDisqualifiedModal
                    ?: false
            // A disqualified user sees only the message. Processing and
            // loadSurveysAttachmentsAndComments are skipped.
            if (presenter.isDisqualified) {
                val messageDisqualified =
                    presenter.activityApiResponse?.data?.content?.messageDisqualified
                        ?: "Sorry, this activity is not available"
                presenter.showDisqualificationSurvey(messageDisqualified)
                return
            }

            // Geo-locked activities skip response processing but still reach
            // loadSurveysAttachmentsAndComments.
            if (!presenter.isGeoLocked) {
                presenter.processActivityApiResponse()
            }

            // Reads the constructor's response, unlike the flags above, and this code only ever
            // hides the like button, never shows it again.
            if (response.data?.content?.isArchived!!) {
                presenter.mView.setShowLikeButton(false)
            }
            presenter.loadSurveysAttachmentsAndComments()
        } else {
            val intent = Intent(
                presenter.mView.baseActivity, RichMediaActivity::class.java
            )
            intent.putExtra(
                "contentId",
                presenter.contentId
            )
            presenter.mView
                .baseActivity
                .setResult(Activity.RESULT_OK, intent)
            // Request code 1 marks this launch in the calling activity's onActivityResult, and
            // setResult above has already set this activity's result to OK with the same intent.
            presenter.mView
                .baseActivity
                .startActivityForResult(
                    intent,
                    1
                )
        }
    }
}
