/*
 * Binds a list of description blocks into RecyclerView rows and runs the life of the video,
 * interview and event session rows. The adapter is expected to call getItemViewType, then
 * onCreateViewHolder with the layout id it returned, then onBindViewHolder. The bind step casts
 * each holder to the class chosen for that layout, so the three type mappings must stay in step.
 * For session rows, each holder owns two java.util.Timer objects: a one-second countdown that
 * picks the countdown, standby, passed or completed layout, and a five-second poll that asks the
 * server whether the session is ready, full or locked. Scheduling and cancelling call the API
 * endpoints and, on success, end in mView.refreshActivity(), which rebuilds the rows.
 */
package com.cyvotor.android.activity.presenter

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.provider.CalendarContract
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.activity.view.DescriptionBlocksAdapterView
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.AvailableDateTimeStatus
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.DescriptionBlockType
import com.cyvotor.android.api.model.FileType
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.api.model.VideoSessionReady
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.FileHelper
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MainLooper
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.video.helper.VideoSessionsHelper
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.functions.Consumer
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import rx.android.schedulers.AndroidSchedulers
import java.net.URL
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * activityId is sent as the content id when a session is scheduled; when it is null,
 * schduleSession logs and returns without a request.
 */
class DescriptionBlocksAdapterPresenter(view: DescriptionBlocksAdapterView, val activityId: String?)  {
    var TAG = "DescriptionBlocksAdapterPresenter"
    var mView: DescriptionBlocksAdapterView = view
    /**
     * Request code checked in onActivityResult; results with any other code, or without RESULT_OK,
     * are ignored.
     */
    val VIDEO_SESSION_CODE = 33

    /**
     * viewType is a layout resource id returned by getItemViewType, so it can be inflated
     * directly; attachToRoot is false because RecyclerView attaches the row itself. Any id not
     * listed falls back to an HtmlViewHolder.
     */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mView.activity).inflate(viewType, parent, false)

        return when (viewType) {
            R.layout.activity_description_block_baisc_html_item -> DescriptionBlocksAdapter.HtmlViewHolder(view, mView.activity)
            R.layout.activity_description_block_image_item -> DescriptionBlocksAdapter.ImageViewHolder(view, mView.activity)
            // Only this holder receives the presenter itself; the others receive the activity or,
            // for session rows, the view's videoSessionTimers.
            R.layout.survey_list_item -> DescriptionBlocksAdapter.WebViewHolder(view, this)
            R.layout.video_interview -> DescriptionBlocksAdapter.VideoInterviewOrEventHolder(view, mView.videoSessionTimers)
            R.layout.unavailable_list_item -> DescriptionBlocksAdapter.UnavailableViewHolder(view, mView.activity)
            else -> DescriptionBlocksAdapter.HtmlViewHolder(view, mView.activity)
        }
    }

    /**
     * Dispatches on block.type. Each branch casts the holder to the class that onCreateViewHolder
     * built for the layout getItemViewType chose for the same type, so a mismatch between those
     * mappings throws ClassCastException here. Block types without a branch bind nothing.
     */
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val block = mView.descriptionBlocks[position]
        Logger.i(TAG, String.format("onBindViewHolder: %s", block.type))
        if (block.type == DescriptionBlockType.BASIC_HTML) {
            holder as DescriptionBlocksAdapter.HtmlViewHolder
            holder.contentTextView.text = HtmlHelper.fromHtml(block.text)
            // Without a link movement method, links in the parsed HTML would display but not
            // respond to taps.
            holder.contentTextView.movementMethod = CustomLinkMovementMethod.getInstance(mView.activity)
        } else if (block.type == DescriptionBlockType.FILE) {
            // A null file or null file type falls to the else branch, which dereferences the type
            // with !!.
            when(block.file?.type) {
                FileType.IMAGE -> {
                    holder as DescriptionBlocksAdapter.ImageViewHolder
                    // Holders are recycled, so the video icon is hidden first; a row that showed a
                    // video earlier would otherwise keep the icon.
                    holder.videoIcon.visibility = View.GONE
                    FCApp.getImageHelper().loadRedirectedImage(block.file?.fileUrl, holder.imageView)
                    val caption: String? = block.text
                    // Hidden by default and shown only for a non-empty caption, so a recycled row
                    // never keeps an older caption.
                    holder.captionTextView.visibility = View.GONE
                    if (!caption.isNullOrEmpty()) {
                        holder.captionTextView.text = HtmlHelper.fromHtml(caption)
                        holder.captionTextView.visibility = View.VISIBLE
                    }

                    // A tap opens the full-size image and logs the tap with the block's
                    // properties.
                    holder.imageView.setOnClickListener {
                        FCApp.getImageHelper().showFullScreenImage(mView.activity, block.file?.fileUrl)
                        FCApp.analyticsManager?.logEvent(
                                EventDetails(EventName.TAPPED_ON_DESCRIPTION_BLOCK).withProperties(EventProperty.getTappedDescriptionBlockProperties(block))
                        )
                    }
                }

                // Video and embed files show the thumbnail rather than the file. fileUrl must be
                // non-null because the tap handler applies !! to it.
                FileType.VIDEO, FileType.EMBED -> {
                    holder as DescriptionBlocksAdapter.ImageViewHolder
                    holder.videoIcon.visibility = View.GONE
                    FCApp.getImageHelper().loadRedirectedImage(block.file?.thumbnailUrl, holder.imageView)
                    // One listener is shared by the image and the icon. A string that URLHelper
                    // accepts as a URL opens as a website; anything else is passed to showSurvey.
                    val viewClickListener = View.OnClickListener {
                        if (URLHelper.isURL(block.file?.fileUrl!!)) {
                            WebViewHelper.showWebsite(mView.activity, block.file?.fileUrl)
                        } else {
                            WebViewHelper.showSurvey(mView.activity, block.file?.fileUrl)
                        }

                        FCApp.analyticsManager?.logEvent(
                            EventDetails(EventName.TAPPED_ON_DESCRIPTION_BLOCK).withProperties(EventProperty.getTappedDescriptionBlockProperties(block))
                        )
                    }

                    holder.imageView.setOnClickListener(viewClickListener)
                    holder.videoIcon.setOnClickListener(viewClickListener)

                    // Show Video Icon
                    if (URLHelper.isVideoUrl(block.file?.fileUrl) || block.file?.type == FileType.VIDEO) {
                        holder.videoIcon.visibility = View.VISIBLE
                    }

                }

                else -> {
                    holder as DescriptionBlocksAdapter.WebViewHolder
                    // Button label is "%s %s" of the view_this string and a name from the file
                    // type. For example, if getFileNameFromType returned PDF, the label would read
                    // view_this followed by PDF.
                    val tap = String.format("%s %s", mView.activity.getString(R.string.view_this), FileHelper.getFileNameFromType(block.file?.type!!))
                    holder.titleTextView.visibility = View.GONE
                    // Only a null text hides the title; an empty string still shows an empty
                    // title.
                    if (block.text != null) {
                        holder.titleTextView.visibility = View.VISIBLE
                        holder.titleTextView.text = block.text
                    }

                    holder.actionTextView.text = tap
                    holder.fileImage.visibility = View.GONE
                    // Color.parseColor throws IllegalArgumentException if the stored theme colour
                    // is not a parseable colour string.
                    holder.actionLayout.backgroundColor = Color.parseColor(MyPreferences.themeColor)
                    holder.actionLayout.setOnClickListener {
                        if (URLHelper.isURL(block.file?.fileUrl!!)) {
                            WebViewHelper.showWebsite(mView.activity, block.file?.fileUrl)
                        } else {
                            WebViewHelper.showSurvey(mView.activity, block.file?.fileUrl)
                        }

                        FCApp.analyticsManager?.logEvent(
                                EventDetails(EventName.TAPPED_ON_DESCRIPTION_BLOCK).withProperties(EventProperty.getTappedDescriptionBlockProperties(block))
                        )
                    }
                }
            }
        } else if (block.type == DescriptionBlockType.SURVEY || block.type == DescriptionBlockType.OVERLAY) {
            // Surveys and overlays share the list-item layout. The block is stored on the holder
            // so that later calls can read it.
            holder as DescriptionBlocksAdapter.WebViewHolder
            holder.block = block
            holder.titleTextView.visibility = View.GONE

            if (block.buttonText != null) {
                holder.titleTextView.visibility = View.VISIBLE
                holder.titleTextView.text = block.buttonText
            }

            // Button text becomes the title only for overlays; for surveys the title is hidden
            // again straight away.
            if (block.type == DescriptionBlockType.SURVEY) {
                holder.titleTextView.visibility = View.GONE
            }

            // Default label for overlays, replaced just below for surveys.
            holder.actionTextView.text = mView.activity.getString(R.string.tap_to_view)
            if (block.type == DescriptionBlockType.SURVEY) {
                holder.actionTextView.text = mView.activity.getString(R.string.take_this_survey)
                // handleSurveyDisplay reads holder.survey with !!, so a survey block is expected
                // to carry a survey when it is bound.
                if (block.survey != null) {
                    holder.survey = block.survey!!
                }
                handleSurveyDisplay(holder, block)
                val drawable = mView.activity.getDrawable(R.drawable.notepad)
                drawable?.mutate()?.setColorFilter(Color.parseColor(block.buttonTextColor), PorterDuff.Mode.SRC_IN)
            } else if (block.type == DescriptionBlockType.OVERLAY) {
                // An overlay tap shows block.text as embedded content rather than opening a URL.
                holder.actionLayout.setOnClickListener {
                    WebViewHelper.showEmbedView(mView.activity, block.text)
                    FCApp.analyticsManager?.logEvent(
                            EventDetails(EventName.TAPPED_ON_DESCRIPTION_BLOCK).withProperties(EventProperty.getTappedDescriptionBlockProperties(block))
                    )
                }
            }
        } else if (block.type == DescriptionBlockType.EXTERNAL_STUDY) {
            // External studies take the title from the study and the button label from buttonText;
            // the label may be null.
            holder as DescriptionBlocksAdapter.WebViewHolder
            val actionText = block.buttonText
            holder.titleTextView.visibility = View.GONE

            if (block.study?.title != null) {
                holder.titleTextView.visibility = View.VISIBLE
                holder.titleTextView.text = block.study?.title
            }

            holder.actionTextView.text = actionText
            holder.fileImage.visibility = View.GONE
            holder.actionLayout.backgroundColor = Color.parseColor(MyPreferences.themeColor)
            holder.actionLayout.setOnClickListener {
                // Both hosts are parsed at tap time; URL throws MalformedURLException if the base
                // URL or study link is not a valid absolute URL.
                val qualeVioHost = URL(ConfigHelper.baseUrl).host
                val studyHost = URL(block.study?.link).host
                // String replace swaps every occurrence of the study host in the link. With base
                // host H1 and link host H2, a link H2/s/1 becomes H1/s/1, keeping path and query.
                val url = block.study?.link?.replace(studyHost, qualeVioHost)
                WebViewHelper.showWebsite(mView.activity, url)
                FCApp.analyticsManager?.logEvent(
                        EventDetails(EventName.TAPPED_ON_DESCRIPTION_BLOCK).withProperties(EventProperty.getTappedDescriptionBlockProperties(block))
                )
            }
        } else if (block.type == DescriptionBlockType.EVENT || block.type == DescriptionBlockType.INTERVIEW ||
                block.type == DescriptionBlockType.FOCUS_GROUP) {

            // Interview, focus group and event blocks share one holder. The block is stored so
            // that later calls can read whether it is an event.
            holder as DescriptionBlocksAdapter.VideoInterviewOrEventHolder
            holder.block = block

            // The layout is picked in this order: a completed session shows the completed card; a
            // no-show shows the no-show card; a selected session starts the countdown timer;
            // otherwise the rows show either no sessions or the available list.
            val hasScheduledSession = VideoSessionsHelper.areAvailableSessionsAreInFuture(block.availableTimes)
            val scheduledSession = VideoSessionsHelper.getNextSelectedVideoSessionTime(block.selectedTimes)
            val completeSession = VideoSessionsHelper.getCompletedTime(block.selectedTimes)
            val isNeverShowSession = scheduledSession?.status == AvailableDateTimeStatus.USER_NO_SHOW
            Logger.i(TAG, "SelectedVideoSession: ${scheduledSession?.id}")
            // Reset first, then shown only when a session is selected, so a recycled row does not
            // keep the previous block's card.
            holder.scheduledSessionLayout?.visibility = View.GONE
            holder.scheduledSessionLayout?.let { if (scheduledSession != null) it.visibility = View.VISIBLE }

            if (completeSession != null) {
                showCompletedLayout(holder, completeSession)
                // Returning here means completed sessions never start a countdown timer.
                return
            }

            // A no-show is read from the next selected session's status, so it is checked before
            // that session would start a timer.
            if (isNeverShowSession) {
                showNoShowSession(holder)
                return
            }

            if (scheduledSession != null) {
                startSessionTimer(holder, scheduledSession, block.availableTimes)
            } else {
                if (!hasScheduledSession) {
                    showNoAvailableSessions(holder)
                } else {
                    showAvailableSessions(holder, block)
                }
            }
        }
    }

    /**
     * Adds a ClickableSpan over the exact range of each UnderlineSpan, in the order getSpans
     * returns them, and passes that index to the listener. For text with two underlined words,
     * tapping the second calls listener(1). Clicks only fire when the TextView has a link movement
     * method. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
     */
    fun CharSequence.makeUnderlineClickable(listener: (position: Int) -> Unit): SpannableString {
        val spannableString = SpannableString(this)
        spannableString.getSpans(0, this.length, UnderlineSpan::class.java).withIndex().forEach {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    listener.invoke(it.index)
                }
            }
            spannableString.setSpan(
                    clickableSpan,
                    spannableString.getSpanStart(it.value),
                    spannableString.getSpanEnd(it.value),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannableString
    }

    /**
     * The activity is refreshed only when the result carries "finished" set to true; a null Intent
     * counts as false.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VIDEO_SESSION_CODE && resultCode == Activity.RESULT_OK) {
            val finished = data?.getBooleanExtra(
                "finished",
                false
            ) ?: false
            if (finished) {
                mView.refreshActivity()
            }
        }
    }

    /**
     * The no-show card reuses the gray available-sessions area. INVISIBLE keeps the arrow's space
     * so the text does not shift.
     */
    fun showNoShowSession(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        holder.availableSessionLayout?.visibility = View.VISIBLE
        holder.availableSessionLayout?.setBackgroundColor(
            ContextCompat.getColor(
                mView.activity,
                R.color.light_gray
            ))
        holder.scheduledSessionLayout?.visibility = View.GONE
        holder.actionTextView?.text = mView.activity.getString(R.string.no_show_session_subtitle)
        holder.actionTextView?.textColor = ContextCompat.getColor(mView.activity, R.color.greyish_brown_two)
        holder.actionTitleTextView?.visibility = View.GONE
        holder.arrowImageView?.visibility = View.INVISIBLE
    }

    /**
     * Hides every full-session element so that a recycled row shows only the gray "no available
     * sessions" line, with a tinted, invisible arrow.
     */
    fun showNoAvailableSessions(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        holder.availableSessionLayout?.visibility = View.VISIBLE
        holder.availableSessionLayout?.setBackgroundColor(
            ContextCompat.getColor(
                mView.activity,
                R.color.light_gray
            ))
        holder.scheduledSessionLayout?.visibility = View.GONE
        holder.sessionFullLayout?.visibility = View.GONE
        holder.sessionFullTitleTextView?.visibility = View.GONE
        holder.sessionFullSubTitleTextView?.visibility = View.GONE
        holder.fullSessionAvailableLayout?.visibility = View.GONE
        holder.actionTextView?.text = mView.activity.getString(R.string.no_available_sessions)
        holder.actionTextView?.textColor = ContextCompat.getColor(mView.activity, R.color.warm_grey_three)
        holder.arrowImageView?.setColorFilter(ContextCompat.getColor(mView.activity, R.color.warm_grey_three), PorterDuff.Mode.SRC_ATOP)
        holder.arrowImageView?.visibility = View.INVISIBLE
    }

    /**
     * isEvent later chooses between the event and video scheduling endpoints.
     */
    fun showAvailableSessions(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, block: DescriptionBlock) {
        val isEvent = block.type == DescriptionBlockType.EVENT
        holder.actionTextView?.text = mView.activity.getString(R.string.view_available_sessions)
        holder.arrowImageView?.visibility = View.VISIBLE
        holder.availableSessionLayout?.visibility = View.VISIBLE
        holder.addToCalendarLayout?.visibility = View.GONE
        holder.standbyDescriptionText?.visibility = View.GONE
        holder.availableSessionLayout?.setOnClickListener {
            // Read-only users get a toast instead of the picker. availableTimes must be non-null
            // when the row is tapped because of the !!.
            if (MyPreferences.readOnly) {
                MainLooper.runOnMainThread {
                    Toast.makeText(
                        mView.activity,
                        mView.activity.getString(R.string.no_scheduling_only_read),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                showAvailableSessionsDialog(
                    mView.activity,
                    block.availableTimes!!,
                    isEvent
                )
            }
        }
    }

    /**
     * isEvents is captured from the holder's block when the buttons are wired, not when they are
     * tapped.
     */
    fun setupAddCalendarCancelSession(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        Logger.i(TAG, "ListenToCancelingVideoSession: ${session.id}")
        val isEvents = holder.block?.type == DescriptionBlockType.EVENT

        holder.addToCalendarText?.setOnClickListener {
            // WRITE_CALENDAR is requested on every tap, and the result goes to
            // CalendarPermissionConsumer. The activity must be an AppCompatActivity, or the cast
            // throws.
            RxPermissions(mView.activity as AppCompatActivity).request(Manifest.permission.WRITE_CALENDAR)
                .subscribe(CalendarPermissionConsumer(this, session))
        }

        // Cancelling needs a confirmation. The activity must be a BaseActivity, and the session's
        // startTime must be non-null for the message text.
        holder.modifyText?.setOnClickListener {
            (mView.activity as BaseActivity).showAlertDialogWithTwoOptions(
                    mView.activity.getString(R.string.confirm_cancel_session_title),
                    String.format(
                        mView.activity.getString(R.string.confirm_cancel_session_body),
                        DateHelper.getFormattedDateWithHour(session.startTime!!)),
                    mView.activity.getString(R.string.confirm), mView.activity.getString(R.string.dismiss),
                    DialogInterface.OnClickListener { _, _ ->
                        cancelVideoSession(holder, session, isEvents)
                    },
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        }
    }

    /**
     * Card for a booked session whose start is still ahead. It hides the timer, standby and full
     * cards, then wires the calendar and cancel buttons.
     */
    fun showConfirmedSessionLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.confirmedSessionTextLayout?.visibility = View.VISIBLE
        holder.sessionFullLayout?.visibility = View.GONE
        holder.sessionFullTitleTextView?.visibility = View.GONE
        holder.sessionFullSubTitleTextView?.visibility = View.GONE
        holder.timerSessionTextLayout?.visibility = View.GONE
        holder.fullSessionAvailableLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        setupAddCalendarCancelSession(holder, session)
    }

    fun displayConfirmedSessionDetails(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, time: TimeSlot) {
        holder.scheduledTitleTextView?.text = mView.activity.getString(R.string.your_session_scheduled_on)
        // For example, a 30-minute slot reads as the formatted date followed by "(30M)".
        holder.scheduledSubTitleTextView?.text = String.format(
            "%s (%sM)",
            DateHelper.getFormattedDateWithHour(time.startTime!!),
            time.duration)
        holder.addToCalendarLayout?.visibility = View.VISIBLE
        holder.standbyDescriptionText?.visibility = View.VISIBLE
    }

    /**
     * Called when the status poll reports an error for the selected session. The poll is stopped,
     * and the full card offers the other sessions if any exist.
     */
    fun showLockedSessionLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, selectedSession: TimeSlot, availableSessions: List<TimeSlot>?) {
        val isEvents = holder.block?.type == DescriptionBlockType.EVENT

        // Stop checking the session status
        holder.checkStatusTimer?.cancel()

        // Show full session layout
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.sessionFullLayout?.visibility = View.VISIBLE
        holder.sessionFullTitleTextView?.visibility = View.VISIBLE
        holder.sessionFullSubTitleTextView?.visibility = View.VISIBLE

        // Hide the rest of layouts
        holder.readyTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.confirmedSessionTextLayout?.visibility = View.GONE
        holder.timerSessionTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.fullSessionAvailableLayout?.visibility = View.GONE

        // Check if there are some other available sessions
        val hasOtherSessions = VideoSessionsHelper.hasOtherThanSelectedSession(selectedSession, availableSessions)
        // Both the action text and the surrounding layout open the same picker. availableSessions
        // is non-null here, so the !! in the listener holds.
        if (hasOtherSessions) {
            holder.fullSessionAvailableLayout?.visibility = View.VISIBLE
            val viewListener = View.OnClickListener {
                showAvailableSessionsDialog(
                    mView.activity,
                    availableSessions!!,
                    isEvents
                )
            }

            holder.sessionFullActionTextView?.setOnClickListener(viewListener)
            holder.fullSessionAvailableLayout?.setOnClickListener(viewListener)
        } else {
            // No other sessions: the arrow is hidden and the action text is replaced by the
            // no-sessions message. The area is still visible but has no listener set here.
            holder.fullSessionAvailableLayout?.visibility = View.VISIBLE
            holder.sessionFullRightArrow?.visibility = View.GONE
            holder.sessionFullActionTextView?.text = mView.activity.getString(R.string.no_available_sessions)
        }

        holder.sessionFullTitleTextView?.visibility = View.GONE
    }

    /**
     * Stops polling, shows the server's error in a dialog, and then drops the row back to the
     * no-sessions card. errorDescription must be non-null because of the !!.
     */
    fun showFocusGroupErrorMessage(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, isReady: VideoSessionReady) {
        holder.checkStatusTimer?.cancel()
        (mView.activity as BaseActivity).showAlertDialogWithDismiss(isReady.errorTitle ?: "", isReady.errorDescription!!)
        showNoAvailableSessions(holder)
    }

    /**
     * Same structure as the locked card, but it also shows the server's error text. The title is
     * shown only when errorTitle is non-null.
     */
    fun showFullSessionLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, selectedSession: TimeSlot, availableSessions: List<TimeSlot>?, isReady: VideoSessionReady) {

        val isEvents = holder.block?.type == DescriptionBlockType.EVENT
        holder.checkStatusTimer?.cancel()
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.sessionFullLayout?.visibility = View.VISIBLE
        holder.sessionFullTitleTextView?.visibility = View.VISIBLE
        holder.sessionFullSubTitleTextView?.visibility = View.VISIBLE
        holder.readyTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.confirmedSessionTextLayout?.visibility = View.GONE
        holder.timerSessionTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.fullSessionAvailableLayout?.visibility = View.GONE

        val hasOtherSessions = VideoSessionsHelper.hasOtherThanSelectedSession(selectedSession, availableSessions)
        if (hasOtherSessions) {

            holder.fullSessionAvailableLayout?.visibility = View.VISIBLE
            val viewListener = View.OnClickListener {
                showAvailableSessionsDialog(
                    mView.activity,
                    availableSessions!!,
                    isEvents
                )
            }


            holder.sessionFullActionTextView?.setOnClickListener(viewListener)
            holder.fullSessionAvailableLayout?.setOnClickListener(viewListener)
        } else {
            holder.sessionFullRightArrow?.visibility = View.GONE
            holder.fullSessionAvailableLayout?.visibility = View.VISIBLE
            holder.sessionFullActionTextView?.text = mView.activity.getString(R.string.no_available_sessions)
        }

        holder.sessionFullTitleTextView?.visibility = if (isReady.errorTitle == null) View.GONE else View.VISIBLE
        if (isReady.errorTitle != null) {
            holder.sessionFullTitleTextView?.text = isReady.errorTitle
        }
        holder.sessionFullSubTitleTextView?.text = isReady.errorDescription
    }

    /**
     * Only event sessions with a non-null location open a browser; otherwise nothing happens.
     */
    fun launchExternalEventSession(session: TimeSlot) {
        session.location?.let { WebViewHelper.openBrowser(mView.activity, it) }
    }

    /**
     * Shown once the server reports the session is ready, or directly for events whose start has
     * passed. The ready text opens the external location for events only.
     */
    fun showReadySessionLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        val isEvents = holder.block?.type == DescriptionBlockType.EVENT
        holder.timerSessionTextLayout?.visibility = View.GONE
        holder.readyTextLayout?.visibility = View.VISIBLE
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.fullSessionAvailableLayout?.visibility = View.GONE
        holder.sessionFullLayout?.visibility = View.GONE
        holder.sessionFullTitleTextView?.visibility = View.GONE
        holder.sessionFullSubTitleTextView?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.confirmedSessionTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.readyBodyTextView?.setOnClickListener {
            if (isEvents) {
                launchExternalEventSession(session)
            }
        }

        // Stops the status poll and drops both timer references, so later calls to
        // checkSessionStatus or startSessionTimer create fresh timers.
        if (holder.checkStatusTimer != null) {
            holder.checkStatusTimer?.cancel()
            holder.checkStatusTimer = null
            holder.timer = null
        }
    }

    /**
     * At most one poll timer per holder, because a new one is made only while the field is null.
     * The first request runs after 1 s, then every 5 s at a fixed rate. Registering it in
     * holder.timers lets the holder's owner cancel it.
     */
    fun checkSessionStatus(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, selectedSession: TimeSlot, availableSessions: List<TimeSlot>?) {
        if (holder.checkStatusTimer == null) {
            holder.checkStatusTimer = Timer()
            holder.timers.add(holder.checkStatusTimer!!)

            val checkStatusCall = CheckSessionStatusTask(selectedSession, this, holder, availableSessions)
            holder.checkStatusTimer?.scheduleAtFixedRate(checkStatusCall, 1000L, 5000L)
        }
    }

    /**
     * Clearing the field allows startSessionTimer to create a new countdown timer later for this
     * holder.
     */
    fun stopSessionTimer(viewHolder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        if (viewHolder.timer != null) {
            viewHolder.timer?.cancel()
            viewHolder.timer = null
        }
    }

    /**
     * Clears the poll reference so that a later standby phase starts a fresh poll. It then shows
     * the countdown card, wires its buttons and fills in the time text.
     */
    fun onConfirmedSessionTimerHasBegun(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        holder.checkStatusTimer = null
        showSessionTimerLayout(holder)
        setupAddCalendarCancelSession(holder, session)
        displayTheSessionTimerDetails(holder, session)
    }

    /**
     * Stops the countdown before switching to the passed card, so no later tick can overwrite it.
     */
    fun onSessionPassed(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        holder.timer?.cancel()
        showSessionPassedLayout(holder)
    }

    /**
     * Same as onSessionPassed, but shows the completed card with the session's start date.
     */
    fun onSessionCompleted(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        holder.timer?.cancel()
        showCompletedLayout(holder, session)
    }

    fun onConfirmedSessionTimerHasNotBegun(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        showConfirmedSessionLayout(holder, session)
        displayConfirmedSessionDetails(holder, session)
    }

    /**
     * Countdown card for an upcoming session, with the calendar row swapped for a join button that
     * opens the session's location.
     */
    fun showJoinWithSessionTimer(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        showSessionTimerLayout(holder)
        showSessionTimerLayout(holder)
        displayTheSessionTimerDetails(holder, session)
        holder.addToCalendarLayout?.visibility = View.GONE
        holder.joinTextButton?.visibility = View.VISIBLE
        holder.standbyDescriptionText?.visibility = View.GONE
        holder.joinTextButton?.setOnClickListener { launchExternalEventSession(session) }
    }

    /**
     * The countdown stops and the row goes to standby. Interviews and focus groups then poll the
     * server for readiness, while events skip the poll and show the ready card at once.
     */
    fun onConfirmedSessionTimerIsOver(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot, availableSessions: List<TimeSlot>?) {
        stopSessionTimer(holder)
        showSessionStandbyLayout(holder)

        val isEvents = holder.block?.type == DescriptionBlockType.EVENT
        if (!isEvents) {
            checkSessionStatus(holder, session, availableSessions)
        } else {
            showReadySessionLayout(holder, session)
        }
    }

    /**
     * Called before the first tick, so the row shows neither card until the timer task picks one.
     */
    fun hideVideSessionLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        holder.scheduledSessionLayout?.visibility = View.GONE
        holder.availableSessionLayout?.visibility = View.GONE
    }

    /**
     * Gray backgrounds and the start date mark a finished session; every other card is hidden for
     * recycled rows. startTime must be non-null.
     */
    fun showCompletedLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        holder.completedDateTextView?.text = DateHelper.getFormattedDateWithHour(session.startTime!!)
        holder.completedTextLayout?.setBackgroundColor(ContextCompat.getColor(mView.activity, R.color.light_gray))
        holder.scheduledSessionLayout?.setBackgroundColor(ContextCompat.getColor(mView.activity, R.color.light_gray))

        holder.completedTextLayout?.visibility = View.VISIBLE
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.completedDateTextView?.visibility = View.VISIBLE
        holder.timerSessionTextLayout?.visibility = View.GONE
        holder.fullSessionAvailableLayout?.visibility = View.GONE
        holder.addToCalendarLayout?.visibility = View.GONE
        holder.standbyDescriptionText?.visibility = View.GONE
        holder.confirmedSessionTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.availableSessionLayout?.visibility = View.GONE
    }

    fun showSessionPassedLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.sessionPassedTextLayout?.visibility = View.VISIBLE
        holder.fullSessionAvailableLayout?.visibility = View.GONE
        holder.completedTextLayout?.visibility = View.GONE
        holder.timerSessionTextLayout?.visibility = View.GONE
        holder.addToCalendarLayout?.visibility = View.GONE
        holder.standbyDescriptionText?.visibility = View.GONE
        holder.confirmedSessionTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.availableSessionLayout?.visibility = View.GONE
    }

    /**
     * Only one countdown timer per holder: the first tick runs at once, then every 1000 ms. The
     * theme colour is applied before the tick decides which card to show.
     */
    fun startSessionTimer(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, selectedSession: TimeSlot, availableSessions: List<TimeSlot>?) {
        holder.scheduledSessionLayout?.backgroundColor = Color.parseColor(MyPreferences.themeColor)
        holder.addToCalendarLayout?.visibility = View.GONE
        holder.standbyDescriptionText?.visibility = View.GONE
        if (holder.timer == null) {
            holder.timer = Timer()
            holder.timers.add(holder.timer!!)
            hideVideSessionLayout(holder)
            holder.timer?.scheduleAtFixedRate(StartSessionTimerTask(selectedSession, this, holder, availableSessions), 0L, 1000L)
        }
    }

    /**
     * ACTION_EDIT with the event MIME type opens the calendar's insert screen. The end time is
     * start plus the duration in milliseconds, so 45 minutes adds 2,700,000 ms. The title uses the
     * community name or a fixed fallback name. startTime and duration must be non-null.
     */
    fun addEventToCalendar(session: TimeSlot) {
        val companyName = FCApp.getApplication()?.getCommunityName() ?: "Fuel Cycle"
        val intent = Intent(Intent.ACTION_EDIT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, session.startTime!!)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, session.startTime!! +
                DateHelper.convertMinutesToMilliseconds(session.duration!!))
        intent.putExtra(CalendarContract.Events.ALL_DAY, false)
        intent.putExtra(CalendarContract.Events.TITLE, String.format(
                mView.activity.getString(R.string.video_chat_with),
                companyName))
        // The "_id" extra is the start time in milliseconds as text.
        intent.putExtra("_id", session.startTime!!.toString())
        mView.activity.startActivity(intent)

        FCApp.analyticsManager?.logEvent(
                EventDetails(EventName.FC_LIVE_CALENDAR_ADD).withOverrideName("FC Live Calendar Add").withFormattedName(false).withProperties(EventProperty.getVideoInterviewCalendarProperties(session)))
    }

    /**
     * Keeps input order and returns only slots whose start is in the future. A slot with a null
     * startTime throws.
     */
    fun getFutureSessions(availableSessions: List<TimeSlot>): List<TimeSlot> {
        val futureSessions = mutableListOf<TimeSlot>()
        availableSessions.forEach { slot ->
            if (DateHelper.isDateInFuture(Date(slot.startTime!!))) {
                futureSessions.add(slot)
            }
        }
        return futureSessions
    }

    /**
     * Returns one label per slot, in input order, formatted as date plus "(Nm)". Index i of the
     * labels therefore matches index i of the input, which the picker dialog relies on to map the
     * selected value back to a session.
     */
    fun getFomattedTimeList(availableSessions: List<TimeSlot>): List<String> {
        val timeIdsList = mutableListOf<String>()
        val futureSessions = mutableListOf<TimeSlot>()

        availableSessions.forEach { slot ->
            val time = String.format(
                "%s (%sm)",
                DateHelper.getFormattedDateWithHour(slot.startTime!!),
                slot.duration
            )
            if (timeIdsList.add(time)) {
                futureSessions.add(slot)
            }
        }
        return timeIdsList
    }

    /**
     * The endpoint depends on whether the block is an event. The response is handled on the main
     * thread.
     */
    fun cancelVideoSession(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, sessionTime: TimeSlot, isEvents: Boolean) {
        Logger.i(TAG, "cancelVideoSession: ${sessionTime.id!!}")
        val cancelSessionObservable = if (isEvents) {
            QualeVioApi.getEndpoints().cancelEventSession(sessionTime.id!!)
        } else {
            QualeVioApi.getEndpoints().cancelVideoSession(sessionTime.id!!)
        }

        cancelSessionObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                Logger.i(TAG, "Success: ${response.success}")
                // On success, both timers are cancelled and cleared before the refresh, so no tick
                // or poll touches the old holder. A response flagged as an error changes nothing,
                // and request failures are only printed.
                if (!response.error) {
                    holder.timer?.cancel()
                    holder.timer = null

                    holder.checkStatusTimer?.cancel()
                    holder.checkStatusTimer = null

                    mView.refreshActivity()

                    // Analytics
                    FCApp.analyticsManager?.logEvent(
                            EventDetails(EventName.CANCELLED_VIDEO_INTERVIEW).withProperties(EventProperty.getVideoInterviewCancelledProperties(sessionTime)))
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * sessionTime.id is read with !! in the log before the contentId check, so it must be non-null
     * even when the call returns early.
     */
    fun schduleSession(contentId: String?, sessionTime: TimeSlot, isEvents: Boolean) {
        Logger.i(TAG, "schduleVideoSession: ${sessionTime.id!!}")
        if (contentId == null) {
            return
        }

        val callObservable = if (isEvents) {
            QualeVioApi.getEndpoints().scheduleEventSession(sessionTime.id!!, contentId)
        } else {
            QualeVioApi.getEndpoints().scheduleVideoSession(sessionTime.id!!, contentId)
        }

        // Success refreshes the activity and logs analytics. A server error shows errorMessage as
        // a toast when present, and request failures are ignored.
        QualeVioApi.run(ScheduleSessionObservable(callObservable))
                .subscribe({ response ->
                    Logger.i(TAG, "Success: ${response.success}")
                    if (!response.error) {
                        mView.refreshActivity()

                        // Analytics
                        FCApp.analyticsManager?.logEvent(
                                EventDetails(EventName.SCHEDULED_VIDEO_INTERVIEW).withProperties(EventProperty.getVideoInterviewScheduledProperties(sessionTime)))
                    } else {
                        response.errorMessage?.let {
                            Toast.makeText(mView.activity, it, Toast.LENGTH_LONG).show()
                        }
                    }
                }, {

                })
    }

    /**
     * Only future sessions are offered; with none left, a toast is shown and no dialog opens.
     */
    fun showAvailableSessionsDialog(activity: Activity, availableSessions: List<TimeSlot>, isEvents: Boolean) {

        val futureSessions = getFutureSessions(availableSessions)
        if (!futureSessions.any()) {
            Toast.makeText(activity, activity.getString(R.string.error_cannot_show_sessions), Toast.LENGTH_LONG).show()
            return
        }

        if (futureSessions.isEmpty()) {
            MainLooper.runOnMainThread {
                Toast.makeText(activity, mView.activity.getString(
                    R.string.no_available_sessions
                ), Toast.LENGTH_LONG).show()
            }
        }

        val timeIdsList = getFomattedTimeList(futureSessions)
        val dialog = DialogPlus.newDialog(activity)
            .setOnItemClickListener { _, _, _, _ ->  }
            .setExpanded(true)
            .setContentHolder(ViewHolder(R.layout.dialog_sessions_layout))
            .create()
        dialog.show()

        val numberPicker = dialog.holderView.findViewById<NumberPicker>(R.id.numberPicker)
        numberPicker.minValue = 0
        // The picker range is 0 to size-1, so 3 sessions give values 0..2. Each value is shown
        // using the label at the same index, and displayedValues must hold at least as many
        // entries as the range, which the equal-length label list satisfies.
        numberPicker.maxValue = futureSessions.size - 1
        numberPicker.displayedValues = timeIdsList.toTypedArray()

        // The picker dialog closes at once, and a confirm dialog shows the chosen label. The
        // session is read from the same index of futureSessions when the user confirms.
        dialog.findViewById(R.id.selectText).setOnClickListener {
            (mView.activity as BaseActivity).showAlertDialogWithTwoOptions(
                    mView.activity.getString(R.string.confirm_session_title), String.format(activity.getString(R.string.confirm_session_body), timeIdsList[numberPicker.value]),
                    activity.getString(R.string.confirm), activity.getString(R.string.dismiss),
                    DialogInterface.OnClickListener { _, _ ->
                        schduleSession(activityId, futureSessions[numberPicker.value], isEvents)
                    },
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

            dialog.dismiss()
        }

        dialog.findViewById(R.id.cancelText).setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Rewritten on every countdown tick with the time relative to the session start, as formatted
     * by DateHelper.
     */
    fun displayTheSessionTimerDetails(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, session: TimeSlot) {
        holder.timerSubTitleTextView?.text = DateHelper.getElapsedTimeInMinutesAndSeconds(Date(session.startTime!!))
    }

    /**
     * Countdown card: shows the timer, calendar and standby text, and hides every other card,
     * since holders are reused.
     */
    fun showSessionTimerLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.timerSessionTextLayout?.visibility = View.VISIBLE
        holder.addToCalendarLayout?.visibility = View.VISIBLE
        holder.standbyDescriptionText?.visibility = View.VISIBLE

        // Hide the rest of cards
        holder.sessionFullLayout?.visibility = View.GONE
        holder.sessionFullTitleTextView?.visibility = View.GONE
        holder.sessionFullSubTitleTextView?.visibility = View.GONE
        holder.fullSessionAvailableLayout?.visibility = View.GONE
        holder.confirmedSessionTextLayout?.visibility = View.GONE
        holder.standBySessionTextLayout?.visibility = View.GONE
        holder.availableSessionLayout?.visibility = View.GONE
    }

    /**
     * Standby card shown after the start time while waiting for the server; it hides the timer,
     * calendar and available-session areas.
     */
    fun showSessionStandbyLayout(holder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder) {
        holder.scheduledSessionLayout?.visibility = View.VISIBLE
        holder.standBySessionTextLayout?.visibility = View.VISIBLE

        // Hide the rest of cards
        holder.sessionFullLayout?.visibility = View.GONE
        holder.sessionFullTitleTextView?.visibility = View.GONE
        holder.sessionFullSubTitleTextView?.visibility = View.GONE
        holder.fullSessionAvailableLayout?.visibility = View.GONE
        holder.timerSessionTextLayout?.visibility = View.GONE
        holder.confirmedSessionTextLayout?.visibility = View.GONE
        holder.addToCalendarLayout?.visibility = View.GONE
        holder.standbyDescriptionText?.visibility = View.GONE
        holder.availableSessionLayout?.visibility = View.GONE
    }

    /**
     * The survey can be taken when the user has not taken it or a retake is allowed. For example,
     * taken with no retake allowed shows the completed layout and removes the tap listener, so a
     * recycled row keeps no old action. allowRetake must be non-null when it is read.
     */
    fun handleSurveyDisplay(viewHolder: DescriptionBlocksAdapter.WebViewHolder, block: DescriptionBlock) {
        val shouldTake = !(viewHolder.survey!!.takenByUser) || (viewHolder.survey!!.allowRetake!!)
        viewHolder.completedSurveyLayout.visibility = if (shouldTake) View.GONE else View.VISIBLE
        if (shouldTake) {
            viewHolder.actionLayout.setOnClickListener { view ->
                WebViewHelper.showSurvey(mView.activity, viewHolder.survey!!.link)
                FCApp.analyticsManager?.logEvent(
                        EventDetails(EventName.TAPPED_ON_DESCRIPTION_BLOCK).withProperties(EventProperty.getTappedDescriptionBlockProperties(block))
                )
            }
        } else {
            viewHolder.actionLayout.setOnClickListener(null)
        }
    }

    /**
     * Returns layout ids that double as view types. They must match the when in onCreateViewHolder
     * and the casts in onBindViewHolder. Files other than image, embed or video, including a null
     * file, use the list-item layout; unlisted block types use the basic HTML layout.
     */
    fun getItemViewType(position: Int): Int {
        val block = mView.descriptionBlocks[position]
        return when (block.type) {
            DescriptionBlockType.BASIC_HTML -> R.layout.activity_description_block_baisc_html_item
            DescriptionBlockType.FILE -> when (block.file?.type) {
                FileType.IMAGE, FileType.EMBED, FileType.VIDEO -> R.layout.activity_description_block_image_item
                else -> R.layout.survey_list_item
            }
            DescriptionBlockType.INTERVIEW -> R.layout.video_interview
            DescriptionBlockType.FOCUS_GROUP -> R.layout.video_interview
            DescriptionBlockType.SURVEY -> R.layout.survey_list_item
            DescriptionBlockType.EXTERNAL_STUDY -> R.layout.survey_list_item
            DescriptionBlockType.EVENT -> R.layout.video_interview
            DescriptionBlockType.OVERLAY -> R.layout.survey_list_item
            else -> R.layout.activity_description_block_baisc_html_item
        }
    }

    /**
     * Countdown task. run executes on the Timer's background thread, and currentTime is taken
     * there before the UI post, so it can be slightly earlier than the DateHelper checks made
     * inside the runnable.
     */
    private class SessionTimerTask(private val selectedSession: TimeSlot, private val mPresenter: DescriptionBlocksAdapterPresenter, private val viewHolder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, private val availableSessions: List<TimeSlot>?) : TimerTask() {
        override fun run() {
            val currentTime = Date().time
            val interviewTime = selectedSession.startTime!!
            val finishTime = interviewTime + DateHelper.convertMinutesToMilliseconds(selectedSession.duration!!)

            val activity = mPresenter.mView.activity
            // All view changes are posted to the UI thread because TimerTask.run never runs there.
            // Checks go in order: finish already reached shows the passed layout, start still
            // ahead shows the join button and countdown, otherwise a started session moves to
            // standby and status checks. Example: start 10:00 with duration 30 gives finish 10:30; at 09:55 the
            // join layout shows, after 10:30 the passed layout.
            activity.runOnUiThread(Runnable {
                // Showing that the session has been already passed
                if (!DateHelper.isDateInFuture(Date(finishTime))) {
                    mPresenter.onSessionPassed(viewHolder)
                    return@Runnable
                }

                if (DateHelper.isDateInFuture(Date(interviewTime))) {
                    mPresenter.showJoinWithSessionTimer(viewHolder, selectedSession)
                    return@Runnable
                }

                // Check if session time is over
                if (currentTime >= finishTime) {
                    mPresenter.onSessionCompleted(viewHolder, selectedSession)
                    cancel()
                    return@Runnable
                }

                // Once the start has passed, timeDiff is negative: for example, start 10:00 and
                // now 10:05 gives -300000 ms. The row then moves to standby, and cancel() stops
                // this TimerTask so the countdown makes no further ticks.
                if (currentTime > interviewTime) {

                    // Check if time is over
                    val timeDiff = interviewTime - currentTime
                    if (timeDiff <= 0) {

                        // Check the status
                        mPresenter.onConfirmedSessionTimerIsOver(viewHolder, selectedSession, availableSessions)
                        cancel()
                        return@Runnable
                    }
                }

                mPresenter.displayTheSessionTimerDetails(viewHolder, selectedSession)
            })
        }
    }

    /**
     * Status poll: each tick sends one readiness request from the timer thread and handles the
     * reply on the main thread. Ready or a snack message shows a final card and cancels this task.
     * The full, locked and error cards also cancel the holder's poll timer. When none of these
     * apply, polling continues every 5 s.
     */
    private class CheckSessionStatusTask(private val selectedSession: TimeSlot, private val mPresenter: DescriptionBlocksAdapterPresenter, private val mViewHolder: DescriptionBlocksAdapter.VideoInterviewOrEventHolder, private val availableSessions: List<TimeSlot>?) : TimerTask() {
        override fun run() {
            val callCheckStatusObservable = QualeVioApi.getEndpoints()
                    .isVideoSessionReady(selectedSession.id!!)

            callCheckStatusObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.errorType == null) {
                        val isReady = response

                        if (isReady.ready) {
                            mPresenter.showReadySessionLayout(mViewHolder, selectedSession)
                            this.cancel()
                        } else {
                            if (isReady.showSnackMessage) {
                                mPresenter.showFocusGroupErrorMessage(mViewHolder, isReady)
                                this.cancel()
                            } else if (isReady.isFull && !isReady.ready) {
                                mPresenter.showFullSessionLayout(mViewHolder, selectedSession, availableSessions, isReady)
                            } else {
                                // If still waiting for the other participant to join
                            }
                        }
                    } else {
                        // An error type switches to the locked card only when an error description
                        // is present; otherwise the poll keeps running.
                        response.errorDescription?.let {
                            mPresenter.showLockedSessionLayout(mViewHolder, selectedSession, availableSessions)
                        }
                    }
                }, { error ->
                    error.printStackTrace()
                })
        }
    }

    /**
     * Receives the calendar permission result. If granted, it opens the calendar insert screen; if
     * denied, it shows a toast using the application context, which must be non-null.
     */
    private class CalendarPermissionConsumer(val mPresenter: DescriptionBlocksAdapterPresenter, val mSession: TimeSlot): Consumer<Boolean> {

        override fun accept(granted: Boolean) {
            if (granted) {
                mPresenter.addEventToCalendar(mSession)
            } else {
                Toast.makeText(FCApp.getApplication()!!,
                    FCApp.getApplication()!!.getString(R.string.Please_allow_permission), Toast.LENGTH_LONG).show()
            }
        }
    }
}
