/*
 * Lets a presenter drive the home screen: switching tabs and fragments, setting and showing two
 * subtitles, the bottom banner and its arrow rotation, the switch-community tooltip and moderator
 * message, and opening or closing the more drawer and slider. The drawer and root view may be
 * null.
 */
package com.cyvotor.android.home.view

import android.text.Spanned
import android.view.View
import android.widget.ImageView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.cyvotor.android.base.view.BaseView

interface HomeView : BaseView {
    fun setupMoreView()
    fun switchTabTo(tabIndex: Int)
    fun switchToFragment(fragment: Fragment)
    fun setSubTitle1(subTitle1: String)
    fun setShowSubTitle1(show: Boolean)
    fun setSubTitle2(subTitle2: String)
    fun setShowSubTitle2(show: Boolean)
    fun setBannerTitle(title: String)
    fun setBannerArrowImageRotation(rotation: Float)
    fun setShowBottomBanner(show: Boolean)
    fun setShowSwitchCommunityToolTipLayout(show: Boolean)
    fun getHomeLogo(): ImageView
    fun setModeratorMessage(moderationMessage: Spanned)
    fun getMoreDrawerLayout(): DrawerLayout?
    fun isSliderViewVisible(): Boolean
    fun closeSlider()
    fun getRootView(): View?
    fun setShowMoreFragment(show: Boolean)
    fun setModeratorAlphaBackgroundView(alpha: Float)
}
