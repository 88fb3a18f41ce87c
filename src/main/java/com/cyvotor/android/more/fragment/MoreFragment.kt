/*
 * Builds a list screen: the fragment inflates its layout, attaches an empty sectioned adapter to a
 * vertical RecyclerView, then hands control to MorePresenter. The presenter reaches the adapter
 * through getSectionsAdapter and sets the toolbar title and colour through the MoreView methods.
 * DynamicSection renders topic rows under a themed header and forwards taps to the presenter.
 * StaticSection renders fixed rows whose click listeners come from the caller. Both sections bind
 * through the shared ItemViewHolder, so their item layouts must contain its non-null ids.
 */
package com.cyvotor.android.more.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.more.presenter.MorePresenter
import com.cyvotor.android.more.view.MoreView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class MoreFragment : BaseFragment(), MoreView {

    var TAG = "MoreFragment"
    /**
     * Created with the fragment itself as its view; its lifecycle calls are made from
     * onCreateView, not here.
     */
    var mPresenter = MorePresenter(this)

    lateinit var recyclerView: RecyclerView
    lateinit var toolbarTitleText: TextView

    /**
     * Null until onCreateView runs, so getSectionsAdapter returns null before then.
     */
    private var sectionAdapter: SectionedRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_more, container, false)

        // The non-null assertion throws if the inflated layout has no view with this id.
        recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerview)!!
        toolbarTitleText = view.findViewById(R.id.toolbarTitleText)

        // The adapter is created and attached before the presenter calls below, so the presenter
        // finds it through getSectionsAdapter when it loads content.
        sectionAdapter = SectionedRecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = sectionAdapter

        // onCreate runs before loadContent, so any setup it does is in place before content is
        // added.
        mPresenter.onCreate()
        mPresenter.loadContent()

        BusProvider.register(this)
        // Posted after registering, so this fragment is already on the bus when the event goes
        // out.
        BusProvider.post(HomeViewChangedEvent())

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    override fun getSectionsAdapter(): SectionedRecyclerViewAdapter? {
        return sectionAdapter
    }

    override fun setTextTitle(text: String) {
        toolbarTitleText.text = text
    }

    override fun setTextColor(color: Int) {
        toolbarTitleText.textColor = color
    }

    override val fragmentActivity: Activity get() {
        // Throws if the fragment is not attached to an activity.
        return activity!!
    }

    /**
     * Shows one header, titled with title, followed by one row per topic.
     */
    class DynamicSection(internal val title: String, internal val topics: List<Topic>, val mPresenter: MorePresenter) : StatelessSection(SectionParameters.builder()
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

            // Reset before the check because holders are recycled; without it, a reused row from
            // an announcement topic would keep its arrow icon.
            itemHolder.icon.visibility = View.GONE
            if(topics[position].isAnnouncement){
                itemHolder.icon.visibility = View.VISIBLE
                itemHolder.icon.setImageResource(R.drawable.arrow_icon)
            }

            itemHolder.tvItem.text = name

            // The listener captures the position given at bind time and looks the topic up when
            // tapped.
            itemHolder.rootView.setOnClickListener {
                mPresenter.onTopicClicked(topics[position])
            }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder

            headerHolder.tvTitle.text = title
        }
    }

    /**
     * No header resource is set, so this section shows only item rows.
     */
    class StaticSection(internal val title: String, internal val items: List<MoreFragment.StaticSectionHolder>, val mPresenter: MorePresenter) : StatelessSection(SectionParameters.builder()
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

            val isContactItem = items[position].itemType == MoreStaticItemType.CONTACT
            val isAnnouncementItem = items[position].itemType == MoreStaticItemType.ANNOUNCEMENT

            // For a CONTACT row, only contactLayout shows and the text, icon and arrow are hidden.
            // For any other type, the reverse holds. The badge appears only on an ANNOUNCEMENT row
            // while hasNewAnnouncements is true.
            itemHolder.contactLayout?.visibility = if(isContactItem) View.VISIBLE else View.GONE
            itemHolder.tvItem.visibility = if(isContactItem) View.GONE else View.VISIBLE
            itemHolder.icon.visibility = if(isContactItem) View.GONE else View.VISIBLE
            itemHolder.arrowIcon.visibility = if(isContactItem) View.GONE else View.VISIBLE
            itemHolder.badgeIcon?.visibility = if(MyPreferences.hasNewAnnouncements() && isAnnouncementItem) View.VISIBLE else View.GONE
            // The count is written even when the badge is hidden.
            itemHolder.badgeIcon?.text = MyPreferences.getNewAnnouncements().toString()

            itemHolder.tvItem.text = name
            // Throws if the row was built with a null icon.
            itemHolder.icon.setImageResource(icon!!)
            itemHolder.rootView.setOnClickListener(listener)
        }
    }

    /**
     * contactLayout and badgeIcon stay null when the layout lacks those ids; StaticSection reaches
     * them with safe calls, so those rows are simply skipped.
     */
    class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val icon = rootView.findViewById(R.id.icon) as ImageView
        val tvItem = rootView.findViewById(R.id.tvItem) as TextView
        val arrowIcon = rootView.findViewById(R.id.arrow_icon) as ImageView
        var contactLayout: RelativeLayout? = null
        var badgeIcon: Button? = null

        init {
            contactLayout = rootView.findViewById(R.id.contact_layout)
            badgeIcon = rootView.findViewById(R.id.badge_icon)
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        val layout = view.findViewById(R.id.layout) as RelativeLayout

        init {
            // Runs once when the holder is created, so a recycled header keeps the colour read at
            // that time. parseColor throws if the stored string is not a valid colour.
            layout.backgroundColor = Color.parseColor(MyPreferences.getThemeColor())
        }
    }

    /**
     * Describes one static row: its label, icon resource, tap handler and type.
     */
    class StaticSectionHolder (val name : String?,
                               val icon: Int?,
                               val listener: View.OnClickListener,
                               val itemType: MoreStaticItemType){}

    /**
     * Only CONTACT and ANNOUNCEMENT change how StaticSection binds a row; an ACTIVITY row is bound
     * like any plain row.
     */
    enum class MoreStaticItemType{
        CONTACT,
        ANNOUNCEMENT,
        ACTIVITY
    }
}
