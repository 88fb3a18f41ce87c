/*
 * View contract for the full-screen image screen, which displays one image URL.
 */
package com.cyvotor.android.gallery.view

import com.cyvotor.android.base.view.BaseView

interface FullImageActivityView : BaseView {
    fun showImage(url: String)
}
