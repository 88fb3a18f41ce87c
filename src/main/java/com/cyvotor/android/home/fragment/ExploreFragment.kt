/*
 * Explore screen: a tab strip of topics above a ViewPager, with each topic's content served by
 * CategoriesAdapter. A presenter fills the screen through the ContentFragmentView callbacks
 * implemented here. onCreateView binds the views, creates the adapter and only then starts the
 * presenter, so the callbacks find an adapter to work on. The fragment also joins the event bus
 * and announces a home view change. Loading events from the bus switch the toolbar spinner and are
 * passed on to the adapter, and the fragment leaves the bus in onDestroy.
 */
package com.cyvotor.android.home.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.model.HomeDataBean
import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.events.LoadingContentEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.home.adapter.CategoriesAdapter
import com.cyvotor.android.home.presenter.ExploreFragmentPresenter
import com.cyvotor.android.home.view.ContentFragmentView
import com.cyvotor.android.library.R
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

class ExploreFragment : BaseFragment(), ContentFragmentView {

    var TAG = "ContentFragment"

    /**
     * Built at field initialisation with this fragment as its view, so it calls back through the
     * ContentFragmentView methods below.
     */
    var mPresenter = ExploreFragmentPresenter(this)

    lateinit var smartTabLayout: SmartTabLayout

    var mCategoriesAdapter: CategoriesAdapter? = null

    lateinit var viewPager: ViewPager

    lateinit var homeUpperLogo: ImageView

    lateinit var progressBar: AVLoadingIndicatorView

    lateinit var toolBarProgressBar: AVLoadingIndicatorView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_explore, container, false)

        bindView(view)

        smartTabLayout = view.findViewById(R.id.viewpagertab) as SmartTabLayout
        viewPager = view.findViewById(R.id.pager) as ViewPager
        progressBar = view.findViewById(R.id.progressBar) as AVLoadingIndicatorView
        toolBarProgressBar = view.findViewById(R.id.toolBarProgressBar) as AVLoadingIndicatorView
        homeUpperLogo = view.findViewById(R.id.homeUpperLogo) as ImageView

        // Must exist before mPresenter.onCreate(): the callbacks reach the adapter through ?. and
        // would silently do nothing if it were still null.
        mCategoriesAdapter = CategoriesAdapter(activity!!)

        mPresenter.onCreate()

        // Paired with the unregister call in onDestroy.
        BusProvider.register(this)
        BusProvider.post(HomeViewChangedEvent())
        return view
    }

    override fun onHomeContentLoaded(homeContent: HomeDataBean) {}

    override fun onTopicsLoaded(contentCategories: ArrayList<Topic>) {
        // The pager gets its filled adapter before setViewPager, so the tab strip can build one
        // tab per topic from it.
        mCategoriesAdapter?.setTopicsList(contentCategories)
        viewPager.adapter = mCategoriesAdapter
        smartTabLayout.setViewPager(viewPager)
        smartTabLayout.setOnTabClickListener { position ->
            Logger.i(TAG, String.format("Position clicked: %s", position))
            viewPager.currentItem = position }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Logs the topic name and index of the page now shown. The !! operators throw if
                // the adapter is null or that topic has no name.
                FCApp.analyticsManager?.logEvent(EventDetails(EventName.CHANGED_CATEGORY).withProperties(EventProperty.getChangedCategoryProperties(mCategoriesAdapter?.getAllTopics()!![position].name!!, position)))
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun clearTopics() {
        // Empties the adapter's list directly, without notifying the adapter.
        mCategoriesAdapter?.topics?.clear()
    }

    /**
     * When there is no adapter, a fresh empty list is returned. Otherwise the adapter's own list
     * is returned, so changes to it go straight into the adapter.
     */
    override val topics: MutableList<Topic> get() {
        if(mCategoriesAdapter == null)
            return ArrayList()
        return mCategoriesAdapter?.topics!!
    }

    override fun addTopic(topic: Topic) {
        mCategoriesAdapter?.addTopic(topic)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    override fun setShowLoading(show: Boolean) {
        progressBar.visibility=if(show) View.VISIBLE else View.GONE
    }

    override val parentActivity: Activity get() {
        // Throws if the fragment is not attached to an activity.
        return activity!!
    }

    @Subscribe
    fun onLoadingContentEvent(event: LoadingContentEvent) {
        toolBarProgressBar.visibility = if(event.isLoading) View.VISIBLE else View.INVISIBLE
        mCategoriesAdapter?.setShowLoading(event.isLoading)
    }

    override val homeLogo: ImageView get() {
        return homeUpperLogo
    }

}
