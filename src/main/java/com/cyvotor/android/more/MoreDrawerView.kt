/*
 * Builds a drawer menu inside an Activity's own layout rather than in a fragment. initView finds
 * the RecyclerView and toolbar title, attaches an empty sectioned adapter, starts MorePresenter,
 * registers on the event bus and then posts HomeViewChangedEvent. getSectionsAdapter hands that
 * adapter out so sections can be added from elsewhere: DynamicSection shows Topic rows under a
 * header, and StaticSection shows fixed rows with no header layout. Both section types bind their
 * rows through the shared ItemViewHolder. initView must run before loadContent, the setters or
 * fragmentActivity, because every lateinit field is set there; onDestroy undoes the bus
 * registration.
 */
package com.cyvotor.android.more

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.more.presenter.MorePresenter
import com.cyvotor.android.more.view.MoreView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class MoreDrawerView() : MoreView {

    // Fragment Data
    lateinit var mActivity: Activity
    var TAG = "MoreFragment"
    /**
     * Built with this view as soon as the object exists, but its onCreate is only called from
     * initView.
     */
    var mPresenter = MorePresenter(this)
    /**
     * Stays null until initView, so getSectionsAdapter returns null before then.
     */
    private var sectionAdapter: SectionedRecyclerViewAdapter? = null

    // Resources references
    lateinit var recyclerView: RecyclerView
    lateinit var toolbarTitleText: TextView

    fun initView(activity: Activity) {
        mActivity = activity
        // The !! throws at once if the Activity's layout has no recyclerview id.
        recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerview)!!
        toolbarTitleText = activity.findViewById(R.id.toolbarTitleText)

        sectionAdapter = SectionedRecyclerViewAdapter()

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = sectionAdapter

        // The presenter starts before the bus registration, and the event is posted last, after
        // registration is in place.
        mPresenter.onCreate()
        BusProvider.register(this)

        BusProvider.post(HomeViewChangedEvent())
    }

    fun loadContent(){
        mPresenter.loadContent()
    }

    /**
     * Pairs with BusProvider.register in initView; without it the bus keeps a reference to this
     * object and its Activity.
     */
    fun onDestroy() {
        BusProvider.unregister(this)
    }

    override fun setTextTitle(text: String) {
        toolbarTitleText.text = text
    }

    override fun setTextColor(color: Int) {
        toolbarTitleText.textColor = color
    }

    override fun getSectionsAdapter(): SectionedRecyclerViewAdapter? {
        return sectionAdapter
    }

    /**
     * Shows one row per topic; tapping a row passes that Topic to the presenter.
     */
    class DynamicSection(internal val title:String, internal val topics:MutableList<Topic>, val mPresenter:MorePresenter):
        StatelessSection(SectionParameters.builder()
            .itemResourceId(R.layout.dynamic_item_more_section)
            .headerResourceId(R.layout.dynamic_header_more_section)
            .build()) {

        override fun getContentItemsTotal(): Int {
            return topics.size
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val name = topics[position].name

            // Set to GONE before the check because holders are recycled, so a reused row would
            // otherwise keep an earlier announcement's icon.
            itemHolder.icon.visibility = View.GONE
            if (topics[position].isAnnouncement) {
                itemHolder.icon.visibility = View.VISIBLE
                itemHolder.icon.setImageResource(R.drawable.arrow_icon)
            }
            itemHolder.tvItem.text = name
            itemHolder.rootView.setOnClickListener { mPresenter.onTopicClicked(topics[position]) }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.text = title
        }
    }

    /**
     * Shows fixed rows, each carrying its own name, icon, click listener and type.
     */
    class StaticSection(internal val title: String, internal val items: List<StaticSectionHolder>, val mPresenter: MorePresenter):
        StatelessSection(SectionParameters.builder()
            .itemResourceId(R.layout.item_static_more_section)
            .build()) {

        override fun getContentItemsTotal(): Int {
            return items.size
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val name = items[position].name
            val icon = items[position].icon
            val listener = items[position].listener
            val isContact = items[position].itemType == MoreStaticItemType.CONTACT
            val isAnnouncement = items[position].itemType == MoreStaticItemType.ANNOUNCEMENT

            // Contact rows show only contactLayout, while every other row shows text, icon and
            // arrow; the safe calls cover layouts that lack the optional views.
            itemHolder.contactLayout?.visibility = if(isContact) View.VISIBLE else View.GONE
            itemHolder.tvItem.visibility = if(isContact) View.GONE else View.VISIBLE
            itemHolder.icon.visibility = if(isContact) View.GONE else View.VISIBLE
            itemHolder.arrowIcon.visibility = if(isContact) View.GONE else View.VISIBLE
            // The badge needs both conditions: with new announcements, an ANNOUNCEMENT row shows
            // it and an ACTIVITY row does not.
            itemHolder.badgeIcon?.visibility = if(MyPreferences.hasNewAnnouncements() && isAnnouncement) View.VISIBLE else View.GONE

            itemHolder.badgeIcon?.text = (MyPreferences.getNewAnnouncements()).toString()
            Logger.i("MoreDrawer: ",MyPreferences.hasNewAnnouncements().toString())
            itemHolder.tvItem.text = name
            // The !! throws if a row was built with a null icon.
            itemHolder.icon.setImageResource(icon!!)
            itemHolder.rootView.setOnClickListener(listener)
        }
    }

    class ItemViewHolder(val rootView: View): RecyclerView.ViewHolder(rootView) {
        val icon: ImageView = rootView.findViewById(R.id.icon)
        val tvItem: TextView = rootView.findViewById(R.id.tvItem)
        val arrowIcon: ImageView = rootView.findViewById(R.id.arrow_icon)
        /**
         * Nullable because findViewById returns null when the inflated layout has no such id.
         */
        var contactLayout: RelativeLayout? = rootView.findViewById(R.id.contact_layout)
        var badgeIcon: Button? = rootView.findViewById(R.id.badge_icon)
    }

    class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val layout: RelativeLayout = view.findViewById(R.id.layout)

        init {
            // Color.parseColor throws IllegalArgumentException if themeColor is not a colour
            // string it recognises.
            layout.backgroundColor = Color.parseColor(MyPreferences.themeColor)
        }
    }

    /**
     * Row data for StaticSection; itemType decides whether the contact layout or the badge is
     * shown.
     */
    class StaticSectionHolder(val name: String?, val icon: Int?, val listener: View.OnClickListener, val itemType: MoreStaticItemType)

    enum class MoreStaticItemType {
        CONTACT,
        ANNOUNCEMENT,
        ACTIVITY,
        ISSUE_TRACKING
    }

    /**
     * Throws UninitializedPropertyAccessException if read before initView sets mActivity.
     */
    override val fragmentActivity: Activity get() = mActivity

}
