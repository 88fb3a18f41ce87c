package com.cyvotor.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be switched off. Without a fixed height (wrap_content) it is as
 * tall as the page it shows; setHeight fixes the height instead.
 */
class CustomViewPager : ViewPager {
    private var pagingEnabled = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = reMeasureCurrentPage()
        })
    }

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)

    fun setHeight(height: Int) {
        layoutParams?.let {
            it.height = height
            layoutParams = it
        }
    }

    /**
     * Measures again, to the height of the page now shown, e.g. after its content changed.
     */
    fun reMeasureCurrentPage() {
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass lets the pager create its pages.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) return
        val page = currentPage() ?: return
        val pageWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        page.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        var height = page.measuredHeight + paddingTop + paddingBottom
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    /**
     * The pager lays page n out at n page widths (plus margins) from the left, so the shown page
     * is the one nearest that spot. Before the first layout every page is at 0 and the first
     * child, which the pager adds for its current item, is taken.
     */
    private fun currentPage(): View? {
        val pageWidth = measuredWidth - paddingLeft - paddingRight
        val left = paddingLeft + currentItem * (pageWidth + pageMargin)
        var best: View? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if ((child.layoutParams as LayoutParams).isDecor) continue
            if (best == null || Math.abs(child.left - left) < Math.abs(best.left - left)) best = child
        }
        return best
    }
}
