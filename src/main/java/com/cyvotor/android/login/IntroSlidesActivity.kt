/*
 * Runs a four-slide onboarding pager before login: a ViewPager shows the slides, a dots indicator
 * tracks the page, and one button either moves to the next page or, on the last slide, ends the
 * flow. The skip text and the last-slide button both end the flow through goToLogin, which opens
 * MultiTenantLoginIntroActivity, stores that the slides were seen and finishes this screen.
 * onCreate must find the views before initSlides and initButton run, since both use those fields.
 * Page selections and button actions are logged as analytics events.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.PreLoginSlideActionType
import com.cyvotor.android.library.R
import com.cyvotor.android.login.adapter.PreLoginSlidesAdapter
import com.cyvotor.android.login.presenter.PreLoginSlidesAdapterPresenter.PreLoginSlide
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

import java.util.Locale

class IntroSlidesActivity : BaseActivity() {

    private var mAdapter: PreLoginSlidesAdapter? = null

    private var dotsIndicator: DotsIndicator? = null

    private var buttonTitle: TextView? = null

    private var skipText: TextView? = null

    private var mViewPager: ViewPager? = null

    private var buttonContainer: RelativeLayout? = null

    /**
     * No presenter backs this screen; the slides are built locally.
     */
    override fun getPresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setShowToolBar(false)

        setContentView(R.layout.activity_container_app_intro_slides)

        mViewPager = findViewById(R.id.pager)

        buttonTitle = findViewById(R.id.buttonLabel)

        buttonContainer = findViewById(R.id.buttonContainer)

        skipText = findViewById(R.id.skipText)

        dotsIndicator = findViewById(R.id.dotsIndicator)

        // Navigation runs before logging, so the SKIP event is still sent when goToLogin returns
        // early during an update check.
        skipText?.setOnClickListener {
            goToLogin()
            FCApp.analyticsManager?.logEvent(
                EventDetails(EventName.PRE_LOGIN_SLIDE_ACTION)
                    .withProperties(
                        EventProperty.getPreLoginSlideActionProperties(
                        PreLoginSlideActionType.SKIP))
                )
        }

        initSlides()

        initButton()

        // Only the language code is compared, so an English locale with any region stays on the
        // slides, while any other language, such as "fr", goes straight to login after the pager
        // has been set up.
        if (Locale.getDefault().language != "en")
            goToLogin()
    }

    private fun initSlides() {

        // The first three slides carry continue_text and the last carries get_started, matching
        // the label that onPageSelected picks for the button.
        val preLoginSlides = arrayListOf(
            PreLoginSlide(
                getString(R.string.intro_slide_1_title),
                getString(R.string.intro_slide_1_description),
                getString(R.string.continue_text),
                R.drawable.onboarding_slide1

            ),

            PreLoginSlide(
                getString(R.string.intro_slide_2_title),
                getString(R.string.intro_slide_2_description),
                getString(R.string.continue_text),
                R.drawable.onboarding_slide2
            ),

            PreLoginSlide(
                getString(R.string.intro_slide_3_title),
                getString(R.string.intro_slide_3_description),
                getString(R.string.continue_text),
                R.drawable.onboarding_slide3
            ),

            PreLoginSlide(
                getString(R.string.intro_slide_4_title),
                getString(R.string.intro_slide_4_description),
                getString(R.string.get_started),
                R.drawable.onboarding_slide4
            )
        )

        mAdapter = PreLoginSlidesAdapter(this, preLoginSlides)
        // The adapter is attached before the dots indicator is bound to the pager at the end of
        // this method.
        mViewPager?.adapter = mAdapter

        // This is a setter, so this listener replaces any earlier one; only onPageSelected does
        // any work.
        mViewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {

                // True only on the last index: with four slides, position 3 gives 3 == 4 - 1.
                val isFirst = position == mAdapter?.count!! - 1

                buttonTitle?.text = if (isFirst)
                    getString(R.string.get_started) else getString(R.string.continue_text)

                // Slide numbers are logged starting at 1, so position 0 is reported as 1.
                FCApp.analyticsManager?.logEvent(
                    EventDetails(EventName.PRE_LOGIN_SLIDE_VIEW)
                        .withProperties(
                            EventProperty.getPreLoginSlideViewProperties(
                                position + 1
                            )
                        )
                )
            }
        })

        dotsIndicator?.setViewPager(mViewPager!!)
    }

    private fun initButton() {

        buttonContainer?.setOnClickListener {

            // This is read on each click, so the pager's current page decides the action; with
            // four slides only item 3 ends the flow.
            val isFinal = mViewPager?.currentItem == mAdapter?.count!! - 1

            if (isFinal) {
                goToLogin()
                FCApp.analyticsManager?.logEvent(
                    EventDetails(EventName.PRE_LOGIN_SLIDE_ACTION)
                        .withProperties(
                            EventProperty.getPreLoginSlideActionProperties(
                                PreLoginSlideActionType.Get_Started)
                        )
                )

            } else {

                if (
                    mViewPager!!.currentItem < mAdapter!!.count
                ) {

                    // Moving one page, for example from 1 to 2, fires onPageSelected, which
                    // updates the label and logs the view before the CONTINE action event below.
                    mViewPager?.currentItem = mViewPager?.currentItem!!.plus(1)

                    FCApp.analyticsManager?.logEvent(
                        EventDetails(EventName.PRE_LOGIN_SLIDE_ACTION)
                            .withProperties(
                                EventProperty.getPreLoginSlideActionProperties(
                                    PreLoginSlideActionType.CONTINE)
                            )
                    )
                }
            }
        }
    }

    /**
     * Does nothing while the inherited checkingForUpdate flag is set. Otherwise it opens the login
     * intro, saves the seen flag and calls finish, so Back does not return to the slides.
     */
    private fun goToLogin() {

        if (checkingForUpdate) return

        startActivity(Intent(this, MultiTenantLoginIntroActivity::class.java))
        MyPreferences.saveHasSeenPreLoginSlides(true)
        finish()
    }
}
