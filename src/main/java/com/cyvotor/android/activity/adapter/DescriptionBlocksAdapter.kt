/*
 * Shows a list of description blocks in a RecyclerView, handing view-holder creation, binding and
 * view-type choice to a DescriptionBlocksAdapterPresenter that gets this adapter as its view. The
 * adapter owns the block list (mContent) and a shared list of timers, and exposes both to the
 * presenter through the DescriptionBlocksAdapterView properties. Attach and detach callbacks pass
 * into the survey and video holders, which register and unregister themselves on the event bus.
 * setData drops multi-prompt divider blocks before a full refresh, and onStop cancels every timer
 * collected in the shared list.
 */
package com.cyvotor.android.activity.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.activity.presenter.DescriptionBlocksAdapterPresenter
import com.cyvotor.android.activity.view.DescriptionBlocksAdapterView
import com.cyvotor.android.adapter.SessionDateTimesPagerAdapter
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.api.model.TimeSlot
import com.cyvotor.android.events.FinishedSurveyEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.view.CustomViewPager
import com.squareup.otto.Subscribe

import java.util.ArrayList
import java.util.Timer

/**
 * activityId is handed on to the presenter, and refreshActivity is the callback that the
 * view-interface method of the same name runs.
 */
class DescriptionBlocksAdapter(
    activity: Activity,
    val activityId: String? = null,
    val refreshActivity: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DescriptionBlocksAdapterView {

    val TAG = "DescriptionBlocksAdapter"
    val mActivity = activity
    /**
     * Backs getItemCount and descriptionBlocks; setData replaces the whole instance, while
     * clearData empties it in place.
     */
    var mContent: ArrayList<DescriptionBlock> = ArrayList()
    /**
     * Built during property initialization with this adapter as its view, so the presenter reaches
     * the blocks, activity and timers only through the overridden properties below.
     */
    var mPresenter: DescriptionBlocksAdapterPresenter =
        DescriptionBlocksAdapterPresenter(this, activityId)
    /**
     * Inside this body, refreshActivity resolves to the constructor's function-typed property, so
     * the call runs the lambda and does not recurse into this method.
     */
    override fun refreshActivity() = refreshActivity.invoke()

    var timers: ArrayList<Timer> = ArrayList<Timer>()
    /**
     * Returns the same list instance as timers, so a timer the presenter adds here is one that
     * onStop later cancels.
     */
    override val videoSessionTimers: ArrayList<Timer>
        get() = timers

    /**
     * Installs the activity's custom link movement method on the text view so links in the block's
     * text can respond to taps.
     */
    class HtmlViewHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView) {
        val TAG = "HtmlViewHolder"
        var contentTextView: TextView
        var mACtivity: Activity = activity

        init {
            contentTextView = itemView.findViewById(R.id.contentTextView)
            Logger.i(TAG, "init HtmlViewHolder")
            contentTextView.movementMethod = CustomLinkMovementMethod.getInstance(mACtivity)
        }
    }

    /**
     * Looks up the same contentTextView and link handling as HtmlViewHolder, without the init log,
     * and reuses its TAG string.
     */
    class UnavailableViewHolder(itemView: View, activity: Activity) :
        RecyclerView.ViewHolder(itemView) {
        val TAG = "HtmlViewHolder"
        var contentTextView: TextView
        var mACtivity: Activity = activity

        init {
            contentTextView = itemView.findViewById(R.id.contentTextView)
            contentTextView.movementMethod = CustomLinkMovementMethod.getInstance(mACtivity)
        }
    }

    /**
     * Holds every sub-layout for the scheduling states of a video session or event, and the
     * presenter chooses which one to show. Each view is nullable and reached with safe calls, so a
     * layout without a given id still binds.
     */
    class VideoInterviewOrEventHolder(itemView: View, val timers: ArrayList<Timer>) :
        RecyclerView.ViewHolder(itemView) {
        var block: DescriptionBlock? = null
        var actionTextView: TextView?
        var arrowImageView: ImageView?

        // current availability layout (no session set)
        var availableSessionLayout: LinearLayout?

        // Layout shown when session is scheduled
        var scheduledSessionLayout: LinearLayout?
        var scheduledTitleTextView: TextView?
        var scheduledSubTitleTextView: TextView?
        var addToCalendarText: TextView?
        var modifyText: TextView?

        var confirmedSessionTextLayout: LinearLayout?
        var standbySessionTitle: TextView?
        var standBySessionTextLayout: LinearLayout?
        var standbySessionBody: TextView?

        // Layout where user waits to start a video.
        var timerSessionTextLayout: LinearLayout?
        var timerSubTitleTextView: TextView?
        var timerBodyTextView: TextView?

        // Layout when video session has started
        var readyTextLayout: LinearLayout?
        var readyBodyTextView: TextView?
        var addToCalendarLayout: LinearLayout?
        var actionTitleTextView: TextView?
        var completedTextLayout: LinearLayout?
        var sessionPassedTextLayout: LinearLayout?
        var standbyDescriptionText: TextView?
        var completedDateTextView: TextView?

        var joinTextButton: TextView?

        var sessionFullLayout: LinearLayout?
        var sessionFullTitleTextView: TextView?
        var sessionFullSubTitleTextView: TextView?
        var sessionFullActionTextView: TextView?
        var fullSessionAvailableLayout: RelativeLayout?
        var sessionFullRightArrow: ImageView?

        init {
            actionTextView = itemView.findViewById(R.id.actionTextView)
            arrowImageView = itemView.findViewById(R.id.arrowImageView)
            availableSessionLayout = itemView.findViewById(R.id.availableSessionLayout)
            scheduledSessionLayout = itemView.findViewById(R.id.scheduledSessionLayout)

            scheduledTitleTextView = itemView.findViewById(R.id.scheduledTitleTextView)
            scheduledSubTitleTextView = itemView.findViewById(R.id.scheduledSubTitleTextView)
            addToCalendarText = itemView.findViewById(R.id.addToCalendarText)
            modifyText = itemView.findViewById(R.id.modifyText)

            confirmedSessionTextLayout = itemView.findViewById(R.id.confirmedSessionTextLayout)
            timerSessionTextLayout = itemView.findViewById(R.id.timerSessionTextLayout)
            timerSubTitleTextView = itemView.findViewById(R.id.timerSubTitleTextView)
            timerBodyTextView = itemView.findViewById(R.id.timerBodyTextView)
            standbySessionTitle = itemView.findViewById(R.id.standbySessionTitle)
            standBySessionTextLayout = itemView.findViewById(R.id.standBySessionTextLayout)
            standbySessionBody = itemView.findViewById(R.id.standbySessionBody)
            addToCalendarLayout = itemView.findViewById(R.id.addToCalendarLayout)
            readyTextLayout = itemView.findViewById(R.id.readyTextLayout)
            readyBodyTextView = itemView.findViewById(R.id.readyBodyTextView)
            actionTitleTextView = itemView.findViewById(R.id.actionTitleTextView)
            completedTextLayout = itemView.findViewById(R.id.completedTextLayout)
            sessionPassedTextLayout = itemView.findViewById(R.id.sessionPassedTextLayout)
            standbyDescriptionText = itemView.findViewById(R.id.standbyDescriptionText)
            completedDateTextView = itemView.findViewById(R.id.completedDateTextView)

            joinTextButton = itemView.findViewById(R.id.joinTextButton)

            sessionFullLayout = itemView.findViewById(R.id.sessionFullLayout)
            sessionFullTitleTextView = itemView.findViewById(R.id.sessionFullTitleTextView)
            sessionFullSubTitleTextView = itemView.findViewById(R.id.sessionFullSubTitleTextView)
            sessionFullActionTextView = itemView.findViewById(R.id.sessionFullActionTextView)
            fullSessionAvailableLayout = itemView.findViewById(R.id.fullSessionAvailableLayout)
            sessionFullRightArrow = itemView.findViewById(R.id.sessionFullRightArrow)

            // Each state panel takes the button background color from preferences;
            // Color.parseColor throws IllegalArgumentException if that stored string is not a
            // color it can parse.
            scheduledSessionLayout?.setBackgroundColor(
                Color.parseColor(
                    MyPreferences.getButtonBackgroundColor()
                )
            )
            timerSessionTextLayout?.setBackgroundColor(
                Color.parseColor(
                    MyPreferences.getButtonBackgroundColor()
                )
            )
            standBySessionTextLayout?.setBackgroundColor(
                Color.parseColor(
                    MyPreferences.getButtonBackgroundColor()
                )
            )
            readyTextLayout?.setBackgroundColor(
                Color.parseColor(
                    MyPreferences.getButtonBackgroundColor()
                )
            )
            sessionFullLayout?.setBackgroundColor(
                Color.parseColor(
                    MyPreferences.getButtonBackgroundColor()
                )
            )
            sessionPassedTextLayout?.setBackgroundColor(
                Color.parseColor(
                    MyPreferences.getButtonBackgroundColor()
                )
            )
            availableSessionLayout?.setBackgroundColor(
                Color.parseColor(
                    MyPreferences.getButtonBackgroundColor()
                )
            )

        }

        /**
         * Paired with onDetached so the bus registration lasts only while the row is on screen.
         */
        fun onAttached() {
            BusProvider.register(this)
        }

        /**
         * Only the timer field is cancelled here; checkStatusTimer and the adapter's shared timers
         * are left for other code such as onStop.
         */
        fun onDetached() {
            BusProvider.unregister(this)
            // The local copy lets the mutable field be smart-cast before cancel.
            val timer = timer
            if (timer != null) {
                timer?.cancel()
            }
        }

        /**
         * These stay null until assigned from outside the holder, and each helper below does
         * nothing while they are null.
         */
        var sessionsViewPager: CustomViewPager? = null
        var sessionViewPagerAdapter: SessionDateTimesPagerAdapter? = null
        var timer: Timer? = null
        var checkStatusTimer: Timer? = null

        /**
         * Unlike the adapter method of the same name, this only re-measures the current pager page
         * and does not notify the RecyclerView.
         */
        fun notifyDataSetChanged() {
            sessionsViewPager?.reMeasureCurrentPage()
        }

        fun setAvailableDates(availableDateTime: ArrayList<TimeSlot>) {
            sessionViewPagerAdapter?.setAvailableSessionDates(availableDateTime)
        }

        /**
         * Page 0 of the pager is the date list, and the scroll is animated.
         */
        fun goBackSessionDate() {
            sessionsViewPager?.setCurrentItem(0, true)
        }

        fun setLayoutHeight(height: Int) {
            sessionsViewPager?.setHeight(height)
        }

        /**
         * The adapter gets the selected slot before the pager scrolls to page 1, so that page
         * already shows the chosen date when it appears.
         */
        fun setSelectedSessionDate(dateTime: TimeSlot) {
            sessionViewPagerAdapter?.setSelectedDate(dateTime)
            sessionsViewPager?.setCurrentItem(1, true)
        }

    }


    /**
     * Forwards the host's activity results so the presenter can handle requests it started.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Row for a survey block: survey and block are set from outside, and the presenter is kept so
     * a finished survey can be redrawn.
     */
    class WebViewHolder(itemView: View, presenter: DescriptionBlocksAdapterPresenter) :
        RecyclerView.ViewHolder(itemView) {
        var block: DescriptionBlock? = null
        var survey: Survey? = null
        var titleTextView: TextView
        var actionTextView: TextView
        var actionLayout: View
        var completedSurveyLayout: LinearLayout

        val TAG = "SurveyViewHolder"
        var fileImage: ImageView
        var mPresenter: DescriptionBlocksAdapterPresenter

        init {
            mPresenter = presenter
            Logger.i(TAG, "init SurveyViewHolder")
            titleTextView = itemView.findViewById(R.id.titleTextView)
            actionTextView = itemView.findViewById(R.id.actionTextView)
            actionLayout = itemView.findViewById(R.id.actionLayout)
            completedSurveyLayout = itemView.findViewById(R.id.completedSurveyLayout)
            actionLayout.setBackgroundColor(Color.parseColor(MyPreferences.getButtonBackgroundColor()))
            fileImage = itemView.findViewById(R.id.fileImage)
        }

        /**
         * Registration enables onSurveyFinishedEvent, and the survey title is logged so register
         * and unregister calls can be paired in logs.
         */
        fun onAttached() {
            BusProvider.register(this)
            Logger.i(TAG, String.format("Registered, id:%s", survey?.title))

        }

        fun onDetached() {
            Logger.i(TAG, String.format("onDetached, id:%s", survey?.title))
            BusProvider.unregister(this)
        }

        /**
         * Called by the bus only between onAttached and onDetached. With a non-null event URL and
         * survey link, the link goes through URLHelper and must equal the event URL exactly. On a
         * match the survey is marked as taken and the presenter redraws this holder. A null event
         * URL or link does nothing, and block must already be set, because it is force-unwrapped.
         */
        @Subscribe
        fun onSurveyFinishedEvent(event: FinishedSurveyEvent) {
            Logger.i(TAG, String.format("WebViewHolder onSurveyFinishedEvent: %s", event.url))
            event.url?.let {
                if (survey?.link != null) {
                    val s = URLHelper.constructUrlFromBaseUrl(survey?.link)
                    if (s?.contentEquals(it)!!) {
                        survey?.takenByUser = true
                        mPresenter.handleSurveyDisplay(this, block!!)
                    }
                }
            }
        }

    }

    /**
     * Keeps the image, the video-icon overlay and a caption whose links respond to taps through
     * the activity's movement method.
     */
    class ImageViewHolder(itemView: View, activity: Activity) : RecyclerView.ViewHolder(itemView) {
        val TAG = "ImageViewHolder"
        var imageView: ImageView
        var videoIcon: ImageView
        var captionTextView: TextView
        var mActivity: Activity

        init {
            mActivity = activity
            Logger.i(TAG, "init ImageViewHolder")
            imageView = itemView.findViewById(R.id.imageView)
            videoIcon = itemView.findViewById(R.id.videoIcon)
            captionTextView = itemView.findViewById(R.id.captionTextView)

            captionTextView.movementMethod =
                CustomLinkMovementMethod.getInstance(mActivity)

        }
    }

    /**
     * Only survey and video holders take part in bus registration, and every other holder type is
     * ignored.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is WebViewHolder) {
            holder?.onDetached()
        } else if (holder is VideoInterviewOrEventHolder) {
            holder?.onDetached()
        }
    }

    /**
     * Mirrors onViewDetachedFromWindow, so each registration made here is undone when the same
     * holder leaves the window.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is WebViewHolder) {
            holder?.onAttached()
        } else if (holder is VideoInterviewOrEventHolder) {
            holder?.onAttached()
        }
    }

    /**
     * Lets the presenter ask for a full refresh through the view interface.
     */
    override fun notifyMyDataSetChanged() {
        notifyDataSetChanged()
    }

    /**
     * Creation, binding and view type all go to the presenter, which reads the blocks through
     * descriptionBlocks, so positions index the same list that getItemCount measures.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return mPresenter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    override fun getItemViewType(position: Int): Int {
        return mPresenter.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    /**
     * The getter reads mContent each time, so after setData swaps the list the presenter sees the
     * new one.
     */
    override val descriptionBlocks get() = mContent

    override val activity: Activity
        get() = mActivity

    /**
     * Cancels the timers without removing them from the list; a cancelled java.util.Timer rejects
     * any new schedule call with IllegalStateException.
     */
    fun onStop() {
        Logger.i(TAG, "onStop")
        for (timer in timers) {
            Logger.i(TAG, "onStop stopping: $timer")
            timer?.cancel()
        }
    }

    /**
     * The RecyclerView is not notified, so it stays unaware of the empty list until the next
     * notify, such as the one setData sends.
     */
    fun clearData() {
        mContent.clear()
    }

    /**
     * The caller's list is left untouched; a filtered copy becomes mContent, and a full refresh
     * rebinds every row.
     */
    fun setData(content: ArrayList<DescriptionBlock>) {
        val multiPromptsRemoved = removeMultiPrompts(content)
        mContent = multiPromptsRemoved
        notifyDataSetChanged()
    }

    /**
     * Keeps blocks in their original order, and a block with null text is kept because the null
     * check compares against true. For example, texts "a", null and "x multi-prompt-divider" leave
     * the first two blocks.
     */
    fun removeMultiPrompts(blocks: ArrayList<DescriptionBlock>): ArrayList<DescriptionBlock> {
        val returnArray = ArrayList<DescriptionBlock>()
        for (block in blocks) {
            if (block.text?.contains("multi-prompt-divider") != true) {
                returnArray.add(block)
            }
        }
        return returnArray
    }
}
