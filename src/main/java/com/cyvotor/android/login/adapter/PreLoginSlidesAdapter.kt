/*
 * Adapts the intro slide list to a ViewPager: the page count is the list size, and page creation
 * goes to a presenter given the same list.
 */
package com.cyvotor.android.login.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.cyvotor.android.login.presenter.PreLoginSlidesAdapterPresenter
import com.cyvotor.android.login.presenter.PreLoginSlidesAdapterPresenter.PreLoginSlide

/**
 * Pages of the intro slides; PreLoginSlidesAdapterPresenter builds each page.
 */
class PreLoginSlidesAdapter(context: Context, private val slides: ArrayList<PreLoginSlide>) : PagerAdapter() {

    var mPresenter = PreLoginSlidesAdapterPresenter(context, slides)

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        return mPresenter.instantiateItem(collection, position)
    }

    /**
     * Removes the page view that the pager hands back, which instantiateItem had returned.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    /**
     * Counted from the adapter's list, so the pager needs notifyDataSetChanged after that list
     * changes.
     */
    override fun getCount(): Int {
        return slides.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself.
        return view === obj
    }
}
