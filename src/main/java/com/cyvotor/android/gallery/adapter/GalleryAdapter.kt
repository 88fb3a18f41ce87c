/*
 * Pages through a list of attachments in a ViewPager. Page creation is delegated to
 * GalleryAdapterPresenter, and the activity, list and posting flag are exposed to it through
 * GalleryAdapterView properties. Destroying a page removes its view and posts
 * GalleryPageDestroyedEvent with the position. setContent swaps the list and tells the pager to
 * refresh.
 */
package com.cyvotor.android.gallery.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.cyvotor.android.api.model.Attachment
import com.cyvotor.android.events.GalleryPageDestroyedEvent
import com.cyvotor.android.gallery.presenter.GalleryAdapterPresenter
import com.cyvotor.android.gallery.view.GalleryAdapterView
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger

class GalleryAdapter(activity: Activity) : PagerAdapter(), GalleryAdapterView {
    var TAG = "GalleryAdapter"

    var mActivity: Activity
    var mContent: ArrayList<Attachment>

    var mPresenter = GalleryAdapterPresenter(this)

    var isPostingContent = false

    init {
        mActivity = activity
        mContent = ArrayList()
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        return mPresenter.instantiateItem(collection, position)
    }

    /**
     * The cast works only because the object returned from instantiateItem is treated as the page
     * View, as isViewFromObject requires.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
        BusProvider.post(GalleryPageDestroyedEvent(position))
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return position.toString()
    }

    override fun getCount(): Int {
        Logger.i("CategoriesAdapter", String.format("size: %s", mContent.size))

        return mContent.size
    }

    override val activity: Activity
        get() = mActivity

    override val content: ArrayList<Attachment>
        get() = mContent

    override val postingContent: Boolean
        get() = isPostingContent

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity comparison means the presenter's instantiateItem result must be the page view
        // itself.
        return view === `object`
    }

    fun setContent(content: ArrayList<Attachment>) {
        // The caller's list is kept by reference, and its size is what getCount reports.
        mContent = content
        notifyDataSetChanged()
    }
}
