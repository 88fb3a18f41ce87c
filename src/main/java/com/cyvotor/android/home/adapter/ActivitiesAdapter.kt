/*
 * Feeds a RecyclerView of activity modules, handing view creation, binding and view-type choice to
 * ActivitiesAdapterPresenter, which reads the adapter's list, featured content and host Activity
 * back through the ActivitiesAdapterView properties. setData appends ContentModulesBean entries to
 * mContent, skipping ones already present. Mod and user row holders subscribe to the event bus
 * only while attached. The adapter tracks attached holders and, through a window listener on the
 * RecyclerView, unregisters them all when the list leaves the window and registers them again when
 * it returns. Holder constructors find their views by id and size the charts and carousel from
 * screen metrics.
 */
package com.cyvotor.android.home.adapter

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyvotor.android.FCApp
import com.cyvotor.android.api.model.ActivityType
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.GeoUnlockEvent
import com.cyvotor.android.events.NewLikeEvent
import com.cyvotor.android.events.NewUserPostEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.presenter.ActivitiesAdapterPresenter
import com.cyvotor.android.home.view.ActivitiesAdapterView
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.QuickPollQuestionsAdapter
import com.highsoft.highcharts.core.HIChartView
import com.squareup.otto.Subscribe
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import kotlin.math.roundToInt
import me.relex.circleindicator.CircleIndicator

class ActivitiesAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ActivitiesAdapterView {
    var TAG = "ContentAdapter"
    private var mPresenter: ActivitiesAdapterPresenter = ActivitiesAdapterPresenter(this)
    private val mActivity: Activity = activity
    /**
     * Backing list for the rows; the presenter receives this same list object through the content
     * property, and setData appends to it.
     */
    var mContent: ArrayList<ContentModulesBean> = ArrayList()
    var mFeaturedContent: List<Content> = ArrayList()
    /**
     * Holders currently attached to the window, kept so the window listener can detach and later
     * re-attach all of them together.
     */
    private val mAttachedHolders = HashSet<RecyclerView.ViewHolder>()
    /**
     * True from the RecyclerView leaving the window until it returns; while set, per-holder detach
     * callbacks for tracked holders are skipped because the window listener already detached them.
     */
    private var mListDetached = false
    private val mWindowListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Only replays after a list-level detach, so the RecyclerView's first attach to the
            // window does nothing here.
            if (!mListDetached) return
            mListDetached = false
            // Iterates a copy because the replayed adapter callback adds to mAttachedHolders; the
            // set was kept during detach, so the same holders register on the bus again.
            mAttachedHolders.toList().forEach { this@ActivitiesAdapter.onViewAttachedToWindow(it) }
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Holders stay in the set so they can be re-attached when the list comes back.
            mAttachedHolders.forEach {
                if (it is ModActivityViewHolder) it.onDetached() else if (it is UserActivityViewHolder) it.onDetached()
            }
            mListDetached = true
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addOnAttachStateChangeListener(mWindowListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnAttachStateChangeListener(mWindowListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return mPresenter.onCreateViewHolder(parent, viewType)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // View types are layout resource ids, so the quick poll holder is recognised by its
        // layout; its bar chart is redrawn when the holder goes back to the pool.
        if (holder.itemViewType == R.layout.quick_poll) {
            (holder as QuickPollViewHolder).barHighChart?.redraw()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        // One position more than mContent holds; the presenter's getItemViewType and
        // onBindViewHolder decide what the extra position shows. An empty list still gives a count
        // of 1.
        return mContent.size + 1
    }

    override val activity: Activity get() {
        return mActivity
    }

    override fun getItemViewType(position: Int): Int {
        return mPresenter.getItemViewType(position)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Recorded before onAttached so the window listener reaches every holder that registered
        // on the bus.
        mAttachedHolders.add(holder)
        if (holder is ModActivityViewHolder) {
            holder.onAttached()
        } else if (holder is UserActivityViewHolder) {
            holder.onAttached()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // A tracked holder removed while the whole list is detached was already unregistered by
        // the window listener, so it returns here to avoid a second unregister; in every other
        // case the holder unregisters below.
        if (mAttachedHolders.remove(holder) && mListDetached) return
        if (holder is ModActivityViewHolder) {
            holder.onDetached()
        } else if (holder is UserActivityViewHolder) {
            holder.onDetached()
        }
    }

   /**
    * Two entries count as the same when both are MOD with equal id, or both are USER with
    * non-empty contents whose first items share an id. For example, a USER entry whose contents
    * start with item 7 matches any existing USER entry starting with item 7, whatever follows. The
    * whole list is scanned on each call.
    */
   fun doesContentAlreadyExist(content: ContentModulesBean): Boolean {
        return mContent.filter {
            it.type == ActivityType.MOD && content.type == ActivityType.MOD && it.id == content.id ||
                    (content.type == ActivityType.USER && it.type == ActivityType.USER && it.contents != null && content.contents != null && it.contents.isNotEmpty() && content.contents.isNotEmpty() && it.contents[0]!!.id == content.contents[0]!!.id)
        }.isNotEmpty()
    }

    /**
     * Fields shared by the mod and user holders; both layouts must contain titleTextView and
     * subTitleTextView, while content_layout may be absent.
     */
    open class ActivityViewHolder(itemView: View, presenter: ActivitiesAdapterPresenter): RecyclerView.ViewHolder(itemView) {
        var activity: ContentModulesBean? = null
        var mPresenter: ActivitiesAdapterPresenter = presenter
        var view: View = itemView
        var titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        var subTitleTextView: TextView = itemView.findViewById(R.id.subTitleTextView)
        var contentLayout: LinearLayout? = itemView.findViewById(R.id.content_layout)
    }

    open class FeaturedViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        lateinit var carousel: DiscreteScrollView
        lateinit var carouselLayout: View
        lateinit var featuredTextView: TextView
        lateinit var titleTextView: TextView

        init {
            Logger.i("ContentAdapterPresenter", "init FeaturedViewHolder")
            carousel = itemView.findViewById(R.id.carousel)
            carousel.setNestedScrollingEnabled(true)
            carouselLayout = itemView
            carousel.setSlideOnFlingThreshold(4000)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Shifts the carousel left by a third of the screen width: a 1080-pixel screen gives
            // 1080 * 0.33 = 356.4, rounded to a margin of -356. A null screen width throws here.
            params.setMargins((-1 * FCApp.getScreenWidth()?.times(0.33)!!).roundToInt() ,0,0,0)
            carousel.setLayoutParams(params)
            featuredTextView = itemView.findViewById(R.id.featuredTextView)
            titleTextView = itemView.findViewById(R.id.titleTextView)
            // Keeps one extra item laid out off screen, and the transformer scales items away from
            // the centre down to 85 percent of full size.
            carousel.setOffscreenItems(1)
            carousel.setItemTransformer(ScaleTransformer.Builder()
                    .setMinScale(0.85f)
                    .build())
        }

        fun init() {

        }
    }

    open class QuickPollViewHolder(itemView: View, val mActivity: Activity) : RecyclerView.ViewHolder(itemView) {
        var activity: ContentModulesBean? = null
        var radioGroup: RadioGroup = itemView.findViewById(R.id.radioGroup)
        var quickPollQuestion: TextView = itemView.findViewById(R.id.quickPollQuestion)
        var list: RecyclerView = itemView.findViewById(R.id.list)
        var mAdapter: QuickPollQuestionsAdapter? = QuickPollQuestionsAdapter(mActivity)
        var button: Button = itemView.findViewById(R.id.submitButton)
        var pieHighChart: HIChartView? = itemView.findViewById(R.id.pieHighChart)
        var barHighChart: HIChartView? = itemView.findViewById(R.id.barHighChart)
        var answersLayout: RelativeLayout = itemView.findViewById(R.id.answersLayout)
        var thanksMessage: TextView? = null
        var smallProgressBar: ProgressBar? = null

        init {
            list.adapter = mAdapter
            // Color.parseColor throws IllegalArgumentException if the stored theme colour is not a
            // valid colour string.
            button.setBackgroundColor(Color.parseColor(MyPreferences.themeColor))
            thanksMessage = itemView.findViewById(R.id.thanksMessage)
            smallProgressBar = itemView.findViewById(R.id.smallProgressBar)
            val displayMetrics = mActivity.getResources().getDisplayMetrics()
            // Despite the name, this is the screen height in pixels.
            val dpHeight = displayMetrics.heightPixels.toFloat()
            pieHighChart?.setWillNotDraw(false)
            // Each chart gets the screen height divided by 2.8: 1920 pixels gives 685.7, rounded
            // to 686. Math.round on a Double yields a Long, hence toInt.
            pieHighChart?.layoutParams?.height = Math.round(dpHeight * 1 / 2.8).toInt()
            barHighChart?.setWillNotDraw(false)
            barHighChart?.layoutParams?.height = Math.round(dpHeight * 1 / 2.8).toInt()
        }

        /**
         * Returns the row to an empty state before reuse: options are removed, every poll part is
         * hidden, and the row is sized to wrap its content again.
         */
        fun resetView() {
            Logger.i("ActivitiesAdapter", "resetView")
            radioGroup.removeAllViews()
            list.removeAllViews()
            pieHighChart?.visibility = View.INVISIBLE
            radioGroup.visibility = View.INVISIBLE
            list.visibility = View.INVISIBLE
            if (thanksMessage != null) {
                thanksMessage!!.visibility = View.INVISIBLE
            }
            button.visibility = View.INVISIBLE
            barHighChart?.visibility = View.INVISIBLE
            barHighChart?.clearAnimation()
            // The list and radio group end up GONE, so they take no space, unlike the charts,
            // thanks message and button, which stay INVISIBLE and keep theirs.
            list.visibility = View.GONE
            radioGroup.visibility = View.GONE
            itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.requestLayout()
        }
    }

    /**
     * Holds a mod activity row; it listens on the bus only between onAttached and onDetached, and
     * each handler passes the event together with this holder to the presenter.
     */
    open class ModActivityViewHolder(itemView: View, presenter: ActivitiesAdapterPresenter, activity: Activity) : ActivityViewHolder(itemView, presenter) {
        val TAG = "UserActivityViewHolder"
        var mActivity: Activity = activity
        var postsTextView: TextView? = itemView.findViewById(R.id.postsTextView)
        var coverImageView: ImageView? = itemView.findViewById(R.id.coverImageView)
        var commentsTextView: TextView = itemView.findViewById(R.id.commentsTextView)
        var pointsTextView: TextView = itemView.findViewById(R.id.pointsTextView)
        var likesTextView: TextView = itemView.findViewById(R.id.likesTextView)
        var coverImageCard: CardView? = itemView.findViewById(R.id.coverImageCard)
        var verticalLine: View? = itemView.findViewById(R.id.verticalLine)
        var horizontalLine: View? = itemView.findViewById(R.id.horizontalLine)

        init {
            commentsTextView.movementMethod = CustomLinkMovementMethod.getInstance(mActivity)
        }

        /**
         * Called from the adapter's attach callback and the window listener's replay, and paired
         * with onDetached, so registration follows the holder's time on screen.
         */
        fun onAttached() {
            BusProvider.register(this)
            Logger.i(TAG, String.format("Registered, id:%s", activity?.id))
        }

        @Subscribe
        fun onGeoUnlockEvent(event: GeoUnlockEvent) {
           mPresenter.onGeoUnlockEvent(event, this)
        }

       @Subscribe
        fun onCommentDeletedEvent(event: DeletedCommentEvent) {
            Logger.i(TAG, String.format("onCommentDeletedEvent: %s", event.id))
            mPresenter.onDeleteCommentEvent(event, this)
        }


        @Subscribe
        fun onCommentPostedEvent(event: CommentPostedEvent) {
            Logger.i(TAG, String.format("onCommentPostedEvent: %s, id: %s",event.comments.toString(), event.id))
            mPresenter.onCommentPostedEvent(event, this)
        }

        fun onDetached() {
            Logger.i(TAG, String.format("onDetached, id:%s", activity?.id))
            BusProvider.unregister(this)
        }
        @Subscribe
        fun onPostAddedEvent(event: NewUserPostEvent) {
            Logger.i(TAG, "onPostAddedEvent")
             mPresenter.onPostAddedEvent(event, this)
        }

        @Subscribe
        fun onNewLikeEvent(event: NewLikeEvent) {
            Logger.i(TAG, String.format("onNewLikeEvent: %s, id: %s",event.activityId, event.count))
            mPresenter.onNewLikeEvent(event, this)
        }
    }

    /**
     * Shows user posts in a ViewPager with a dot indicator; like the mod holder, it receives bus
     * events only while attached and forwards them with itself to the presenter.
     */
    class UserActivityViewHolder(itemView: View, activity: Activity, presenter: ActivitiesAdapterPresenter) : ActivityViewHolder(itemView, presenter) {
       val TAG = "UserActivityViewHolder"
        var userContentAdapter: SimpleUserActivitiesAdapter = SimpleUserActivitiesAdapter(activity)
        var userContentPager: ViewPager = itemView.findViewById(R.id.viewPager)
        var indicator: CircleIndicator = itemView.findViewById(R.id.indicator)
        var viewAllText: TextView = itemView.findViewById(R.id.viewAllText)
        var submitNewText: TextView = itemView.findViewById(R.id.submitNewText)
        var userContentLayout: RelativeLayout = itemView.findViewById(R.id.userContentLayout)

        init {
            userContentPager.adapter = userContentAdapter
            indicator.setViewPager(userContentPager)
            // Registering the indicator's observer makes its dots follow later changes in the
            // pager adapter's item count.
            userContentAdapter.registerDataSetObserver(indicator.dataSetObserver)
        }

        fun onAttached() {
            BusProvider.register(this)
            Logger.i(TAG, String.format("Registered, id:%s", activity?.id))
        }

        fun onDetached() {
            Logger.i(TAG, String.format("onDetached, id:%s", activity?.id))
            BusProvider.unregister(this)
        }

        @Subscribe
        fun onGeoUnlockEvent(event: GeoUnlockEvent) {
            mPresenter.onGeoUnlockEvent(event, this)
        }

        @Subscribe
        fun onNewUserPostEvent(event: NewUserPostEvent) {
            Logger.i(TAG, String.format("NewUserPostEvent: %s", event.activityId))
            mPresenter.onNewUserPostEvent(event, this)
        }
    }

    open class DummyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Appends only entries not already in mContent. Incoming entries are all checked before any is
     * added, so two matching entries in the same batch are both kept. isTopic is overwritten on
     * each call and becomes null when the argument is left out. With notifyDataSetChanged false,
     * the caller must notify the adapter itself.
     */
    fun setData(contents: ArrayList<ContentModulesBean>, notifyDataSetChanged: Boolean, isTopic: Boolean? = null) {
        this.isTopic = isTopic
        val content = contents.filter {
            !doesContentAlreadyExist(it)
        }
        content.forEach {
            Logger.i(TAG, "Loading content: " + it.id)
            mContent.add(it)
        }
        if (notifyDataSetChanged) notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list object rather than a copy, so changes the presenter makes to
     * it change the adapter's rows.
     */
    override val content: java.util.ArrayList<ContentModulesBean> get() {
        return mContent
    }

    override val featuredContent: List<Content> get() {
       return mFeaturedContent

    }

    override val adapter: ActivitiesAdapter get() {
        return this
    }

    var isTopic:Boolean? = null
    companion object {
        const val TYPE_CHART = 2000
    }
}
