/*
 * Shows one page per Topic in a pager, each page being a vertical list that a presenter fills with
 * that topic's content. instantiateItem inflates a page, gives its RecyclerView a new
 * ActivitiesAdapter and hands that adapter, the holder and the topic id to the presenter. The
 * presenter reports back through onListContentLoaded, using this adapter as its view. The topics
 * list is shared by getCount, getPageTitle and instantiateItem, so it must be filled through
 * addTopic or setTopicsList before any page is built.
 */
package com.cyvotor.android.home.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.home.presenter.CategoriesAdapterPresenter
import com.cyvotor.android.home.view.CategoriesAdapterView
import com.cyvotor.android.library.R
import com.wang.avi.AVLoadingIndicatorView

class CategoriesAdapter(activity: Activity) : PagerAdapter(), CategoriesAdapterView {
    
    var mActivity: Activity = activity
    /**
     * The presenter receives this adapter as its view, so it can reach the activity and the topic
     * list through getActivity and getAllTopics.
     */
    var mPresenter: CategoriesAdapterPresenter = CategoriesAdapterPresenter(this)
    var topics = ArrayList<Topic>()
    /**
     * Holds the progress bar of the most recently instantiated page only, so setShowLoading shows
     * or hides the bar on that one page.
     */
    var progressBar: AVLoadingIndicatorView? = null

    override fun instantiateItem(collection: ViewGroup, panelPosition: Int): Any {
        val inflater = LayoutInflater.from(mActivity)
        val layout = inflater.inflate(R.layout.activities_list_view, collection, false) as ViewGroup
        val holder = ViewHolder(layout)

        val layoutManager = LinearLayoutManager(mActivity)
        holder.recyclerView.layoutManager = layoutManager

        val adapter = ActivitiesAdapter(mActivity)
        holder.recyclerView.adapter = adapter
        progressBar = layout.findViewById(R.id.progressBar)
        // The topic id must be non-null or this throws. The presenter gets this page's own adapter
        // and holder, so the loaded data lands on the page that asked for it.
        mPresenter.onInstantiateItem(this.topics[panelPosition].id!!, adapter, holder, panelPosition)
        collection.addView(layout)
        return layout
    }

    override fun destroyItem(collection: ViewGroup, panelPosition: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getPageTitle(position: Int): CharSequence {
        // A topic whose name is null throws here.
        return this.topics[position].name!!
    }

    override fun getCount(): Int {
        return this.topics.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page layout itself as the page's key, so an identity check
        // is enough to match a view to its page.
        return view === obj
    }

    override fun onListContentLoaded(contents: ArrayList<ContentModulesBean>, featured: List<Content>, adapter: ActivitiesAdapter) {
        // Only the adapter passed back for the requesting page is updated. Featured content is set
        // before the redraw, so both the modules and the featured items show in the same pass.
        adapter.setData(contents, true)
        adapter.mFeaturedContent = featured
        adapter.notifyDataSetChanged()
    }

    override fun getActivity(): Activity {
        return mActivity
    }

    override fun getAllTopics(): ArrayList<Topic> {
        return topics
    }

    fun addTopic(topic: Topic) {
        topics.add(topic)
        notifyDataSetChanged()
    }

    fun setTopicsList(contentCategories: ArrayList<Topic>) {
        Logger.i("CategoriesAdapter", String.format("size: %s", contentCategories.size))
        // Appends to the current list and does not replace it, so passing the same topics twice
        // doubles the pages.
        topics.addAll(contentCategories)
        notifyDataSetChanged()
    }

    fun setShowLoading(show: Boolean) {
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    class ViewHolder (layout: View) {
        var recyclerView: RecyclerView = layout.findViewById(R.id.list)
        var progressBar: AVLoadingIndicatorView = layout.findViewById(R.id.progressBar)

        init {
            recyclerView.isNestedScrollingEnabled = true
            // With a cache size of 0, rows that scroll off are not kept in the view cache and are
            // bound again when they come back.
            recyclerView.setItemViewCacheSize(0)
        }
    }
}
