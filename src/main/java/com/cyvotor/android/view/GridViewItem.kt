package com.cyvotor.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * A square image for grid cells: its height always equals its width.
 */
class GridViewItem : ImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
