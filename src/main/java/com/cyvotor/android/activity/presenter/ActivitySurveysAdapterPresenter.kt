/*
 * Binds survey rows for a list: it inflates each row, copies the Survey at that position onto the
 * holder, and then sets the row's action state from that stored survey. handleSurveyDisplay reads
 * only the holder's survey, so onBindViewHolder must store it first. A finished-survey event marks
 * the matching holder's survey as taken and redraws that row. A row whose survey is taken and not
 * retakeable shows the completed layout and has no click action.
 */
package com.cyvotor.android.activity.presenter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyvotor.android.activity.adapter.ActivitySurveysAdapter
import com.cyvotor.android.activity.view.ActivitySurveysAdapterView
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.events.FinishedSurveyEvent
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import org.jetbrains.anko.backgroundColor

class ActivitySurveysAdapterPresenter(var mView: ActivitySurveysAdapterView) {
    val TAG = "ActivitySurveysAdapterPresenter"

    /**
     * attachToRoot is false because the list adds the row to the parent itself; the parent is
     * passed only so the layout params resolve.
     */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivitySurveysAdapter.ViewHolder {
        val view: View = LayoutInflater.from(mView.activity).inflate(R.layout.survey_list_item, parent, false)
        return ActivitySurveysAdapter.ViewHolder(this, view)
    }

    fun onBindViewHolder(holder: ActivitySurveysAdapter.ViewHolder, position: Int) {
        val survey: Any = mView.surveys[position]
        // The holder keeps the survey so later events and redraws can reach it without the
        // position.
        holder.survey = survey as Survey

        // Recycled holders keep the previous row's title, so it is set here.
        holder.titleTextView.text = survey.title

        handleSurveyDisplay(holder)
    }

    fun onSurveyFinishedEvent(viewHolder: ActivitySurveysAdapter.ViewHolder, event: FinishedSurveyEvent) {
        Logger.i(TAG, String.format("onSurveyFinishedEvent: %s", event.url))

        val survey = viewHolder.survey
        // The event URL is compared with this holder's link expanded by URLHelper, so only the row
        // showing that survey changes.
        val surveyUrl = URLHelper.constructUrlFromBaseUrl(survey?.link)
        if (surveyUrl?.contentEquals(event.url)!!) {
            // This writes to the same Survey object held in the surveys list, so rebinding this
            // position later keeps the taken state.
            viewHolder.survey?.takenByUser = true
            handleSurveyDisplay(viewHolder)
        }
    }

    fun handleSurveyDisplay(viewHolder: ActivitySurveysAdapter.ViewHolder) {
        val survey = viewHolder.survey
        viewHolder.actionTextView.text =
            if (survey?.takenByUser!!) mView.activity.getString(R.string.take_this_survey_again)
            else mView.activity.getText(R.string.take_this_survey)

        // The action stays available unless the survey was taken and cannot be retaken
        val isVisible = !survey.takenByUser || survey.allowRetake
        // For example, taken with allowRetake false gives isVisible false: the completed layout
        // shows and the click is removed. Taken with allowRetake true keeps the action and shows
        // the retake text.
        viewHolder.completedSurveyLayout.visibility = if (isVisible) View.GONE else View.VISIBLE
        if (isVisible) {
            viewHolder.survey = survey
            viewHolder.actionLayout.setOnClickListener { WebViewHelper.showSurvey(mView.activity, survey.link) }
            viewHolder.actionLayout.backgroundColor = Color.parseColor(MyPreferences.buttonBackgroundColor)
        } else {
            // Holders are recycled, so a stale listener would otherwise open the survey of a row
            // that was shown earlier.
            viewHolder.actionLayout.setOnClickListener(null)
        }
    }

}
