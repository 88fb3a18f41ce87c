/*
 * Decides when to reveal a help-desk layout on the login screen and opens a web page when that
 * layout is tapped. The layout is shown only if it is not already showing, the device language is
 * English and the stored failed-login count has reached the companion threshold. isShowing always
 * mirrors the last visibility set through setShowLayout. onCreate checks one second after it runs,
 * onFailedLoginEvent checks after each failed login, and onResume re-applies visibility. Closing
 * the layout resets the stored count and lowers the threshold to one.
 */
package com.cyvotor.android.login.presenter

import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.login.view.HelpDeskView
import java.util.Locale

class HelpDeskPresenter(val mView: HelpDeskView) {
    var isShowing = false

    private fun animateView() {
        if (!shouldShowHelpDesk()) return

        Logger.i("HelpDeskPresenter", "animateView")
        setShowLayout(true)
        val animation = AnimationUtils.loadAnimation(mView.getActivity(), R.anim.slide_in_left_to_right)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        mView.getLayoutView()?.animation = animation
    }

    private fun shouldShowHelpDesk(): Boolean {
        // Example: with the default threshold of 2, a stored count of 1 keeps the layout hidden
        // and a count of 2 shows it.
        return !isShowing && Locale.getDefault().language == "en" && MyPreferences.getNumberOfFailedLogins() >= NUMBER_OF_FAILED_LOGINS_TO_SHOW
    }

    private fun setShowLayout(isShown: Boolean) {
        isShowing = isShown
        mView.getLayoutView()?.visibility = if (isShown) View.VISIBLE else View.GONE
    }

    fun onCreate() {
        // The no-argument Handler binds to the calling thread's looper, so onCreate must run on a
        // thread that has one, such as the main thread.
        Handler().postDelayed({
            animateView()
        }, 1000)
    }

    fun onLayoutClicked() {
        WebViewHelper.showWebsite(mView.getActivity(),"https://landbot.pro/v3/YOUR_LANDBOT_ID/index.html")

    }

    fun onResume() {
        // shouldShowHelpDesk is false while isShowing is set, so a layout that is already visible
        // is kept visible through isShowing.
        setShowLayout(isShowing || shouldShowHelpDesk())
    }

    fun onCloseChatClicked() {
            setShowLayout(false)
            MyPreferences.resetNumberOfNumberOfLogins()
            // This lives in the companion object, so the lowered threshold applies to every
            // instance until the process restarts.
            NUMBER_OF_FAILED_LOGINS_TO_SHOW = 1
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.CANCELED_CHATBOT))
    }

    fun onFailedLoginEvent() {
        if (!shouldShowHelpDesk()) return
        animateView()
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.SHOWED_CHATBOT))
    }

    companion object {
        var NUMBER_OF_FAILED_LOGINS_TO_SHOW: Int = 2
    }
}
