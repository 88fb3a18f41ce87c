/*
 * Runs the home screen: it hosts a bottom navigation bar with a pager, a moderator-message banner
 * anchored at the bottom, a drawer and a fragment container, and hands user actions and lifecycle
 * calls to a HomePresenter, which drives the screen back through the HomeView methods. In
 * onCreate, views are looked up and click listeners attached before mPresenter.onCreate; if that
 * returns false, navigation setup, bus registration, drawer content and the notification
 * permission request are all skipped. Otto bus events arrive through the @Subscribe methods and
 * mostly go straight to the presenter. A profile image update schedules a delayed re-login on
 * profileHandler, and onDestroy drops anything still pending there. The banner switches between an
 * expanded height taller than the screen and a collapsed height taken from a dimension, and
 * isModLayoutExpanded records which one applies.
 */
package com.cyvotor.android.home

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.ForceShutDownActivity
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.events.ModeratorMessageEvent
import com.cyvotor.android.events.ProfileImageUpdated
import com.cyvotor.android.events.SwitchToFragmentEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.home.presenter.HomePresenter
import com.cyvotor.android.home.view.HomeView
import com.cyvotor.android.library.R
import com.cyvotor.android.more.MoreDrawerView
import com.cyvotor.android.view.CustomViewPager
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.mancj.slideup.SlideUp
import com.mancj.slideup.SlideUpBuilder
import com.squareup.otto.Subscribe

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

/**
 * Serves as the HomeView for mPresenter, so the presenter changes the UI only through the
 * overrides below.
 */
class HomeActivity : BaseActivity(), HomeView {
    var TAG = "HomeActivity"
    /**
     * Built with the activity as its view when the activity object is constructed, before
     * onCreate. getPresenter returns this same instance, and the delayed re-login callback also
     * uses it.
     */
    var mPresenter = HomePresenter(this)
    /**
     * Assigned in onCreate. Calling closeSlider before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var slideUp: SlideUp
    var sliderView: View? = null
    var transparentView: View? = null
    var bottomNavigation: BottomNavigationViewEx? = null
    var viewPager: CustomViewPager? = null
    var bannerDescriptionText: TextView? = null
    var bannerTextTitle: TextView? = null
    var fragmentContainer: FrameLayout? = null
    var closeModeratorMessageImageView: ImageView? = null
    var mDrawerLayout: DrawerLayout? = null
    var sectionAdapter: SectionedRecyclerViewAdapter? = null
    var recyclerView: RecyclerView? = null
    var moreView = MoreDrawerView()
    var expandIcon: ImageView? = null
    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult to
     * recognise the answer.
     */
    private val REQUEST_CODE_POST_NOTIFICATION: Int = 123
    var button: Button? = null
    var toolTipLayout: RelativeLayout? = null
    /**
     * Set to true by expand and false by collapse, and read by toggleModLayout to choose the next
     * step. It starts false, so the first tap on expandIcon expands the banner.
     */
    var isModLayoutExpanded = false
    lateinit var homeUpperLogo: ImageView
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * delayed work runs on that thread.
     */
    private val profileHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_activity)
        transparentView = findViewById(R.id.transparentView)
        viewPager = findViewById(R.id.pager)
        bannerDescriptionText = findViewById(R.id.bannerDescriptionText)
        bannerTextTitle = findViewById(R.id.bannerTitleText)
        fragmentContainer = findViewById(R.id.fragmentContainer)
        sliderView = findViewById(R.id.slideView)
        // An empty listener makes the banner clickable, so taps on it are consumed and don't reach
        // views underneath. bringToFront then draws it above its siblings.
        sliderView?.setOnClickListener { }
        sliderView?.bringToFront()
        // The banner starts hidden at the bottom. On each slide step the slide percentage goes to
        // the presenter.
        slideUp = SlideUpBuilder(sliderView!!)
            .withListeners(object : SlideUp.Listener.Events {
                override fun onSlide(percent: Float) {
                    mPresenter.onBannerSlideUp(percent)
                }

                override fun onVisibilityChanged(visibility: Int) {}
            })
            .withBannerHeight(resources.getDimension(R.dimen.moderator_message_layout_height))
            .withStartGravity(Gravity.BOTTOM)
            .withStartState(SlideUp.State.HIDDEN)
            .build()
        bottomNavigation = findViewById(R.id.bottom_navigation)

        closeModeratorMessageImageView = findViewById(R.id.closeModeratorMessageImageView)


        homeUpperLogo = findViewById(R.id.homeUpperLogo);

        toolTipLayout = findViewById(R.id.toolTipLayout);

        button = findViewById(R.id.button);

        expandIcon = findViewById(R.id.expandCollapseIcon);

        mDrawerLayout = findViewById(R.id.drawerLayout)

        mDrawerLayout?.setScrimColor(
            ContextCompat.getColor(
                this, R.color.drawerBackground
            )
        );

        toolTipLayout?.setOnClickListener {
            mPresenter.onDismissSwitchCommunityToolTip()
        }

        closeModeratorMessageImageView?.setOnClickListener {
            mPresenter.onCloseModeratorMessage()
        }

        expandIcon?.setOnClickListener {
            toggleModLayout()
        }

        // A false result stops setup here, leaving the bottom navigation without its listener and
        // the activity off the bus.
        if (!mPresenter.onCreate(savedInstanceState)) {
            return
        }

        // The listener returns false, so the navigation view does not mark the tapped item as
        // selected by itself. The selection changes only when switchTabTo sets currentItem.
        bottomNavigation?.setOnNavigationItemSelectedListener { item ->
            mPresenter.onMenuItemSelected(item, false)
            false
        }

        // The !! calls require that both views exist in home_activity; if either is missing, this
        // line throws.
        mPresenter.setupBottomNavigation(bottomNavigation!!, viewPager!!)
        BusProvider.register(this)

        moreView.initView(this)

        // Links inside the Spanned moderator message become clickable through this movement
        // method.
        bannerDescriptionText?.movementMethod = CustomLinkMovementMethod.getInstance(this)

        checkAndRequestNotificationPermission()
    }

    /**
     * Check if notification permission is granted. If not, request the permission.
     */
    private fun checkAndRequestNotificationPermission() {
        // Runs on every onCreate that gets this far, so the system prompt appears again as long as
        // the permission is not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted, request it
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_POST_NOTIFICATION
            )
        }
    }

    /**
     * Handle the result of the permission request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_POST_NOTIFICATION) {
            // Android can deliver an empty grantResults when a request is interrupted, so the size
            // is checked before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
            } else {
                // Permission was denied
            }
        }
    }

    /**
     * Finishes the activity directly. Fragments that switchToFragment put on the back stack are
     * not popped one at a time.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun setModeratorAlphaBackgroundView(alpha: Float) {
        // The presenter sets this overlay's alpha, for example while the banner slides.
        transparentView?.alpha = alpha
    }

    override fun onStart() {
        super.onStart()
        mPresenter.onStart()
    }

    override fun onStop() {
        super.onStop()
        mPresenter.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, including a re-login posted less than 3000
        // ms ago.
        profileHandler.removeCallbacksAndMessages(null)
        BusProvider.unregister(this)
    }

    override fun getMoreDrawerLayout(): DrawerLayout? {
        return mDrawerLayout
    }

    /**
     * Replaces the current fragment, records the step on the back stack, and makes the container
     * visible because setShowMoreFragment may have set it to GONE.
     */
    override fun switchToFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
        fragmentContainer?.visibility = View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores a fixed string entry in the state bundle before the superclass saves its own
        // state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")

        super.onSaveInstanceState(outState)
    }

    override fun setBannerArrowImageRotation(rotation: Float) {
    }

    override fun setShowBottomBanner(show: Boolean) {
        // INVISIBLE keeps the banner's layout space. The fragment container and the tooltip use
        // GONE instead.
        sliderView?.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun setShowSubTitle1(show: Boolean) {
    }

    override fun setSubTitle1(subTitle: String) {
    }

    override fun setShowSubTitle2(show: Boolean) {
    }

    override fun setSubTitle2(subTitle: String) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(TAG, String.format("onActivityResult: %s", requestCode))
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun setBannerTitle(title: String) {
        bannerTextTitle?.text = title
    }

    override fun setModeratorMessage(message: Spanned) {
        bannerDescriptionText?.text = message
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun closeSlider() {
        slideUp.hide()
    }

    override fun isSliderViewVisible(): Boolean {
        // Compares only the view's visibility flag with VISIBLE; a null sliderView gives false.
        return sliderView?.visibility == View.VISIBLE
    }

    override fun switchTabTo(position: Int) {
        bottomNavigation?.currentItem = position
    }

    override fun getRootView(): View {
        // rootView comes from BaseActivity, and !! throws if it is null.
        return rootView!!
    }

    override fun setupMoreView() {
        moreView.loadContent()
    }

    override fun setShowMoreFragment(show: Boolean) {
        fragmentContainer?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getHomeLogo(): ImageView {
        return homeUpperLogo
    }

    override fun setShowSwitchCommunityToolTipLayout(show: Boolean) {
        toolTipLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    @Subscribe
    fun onProfileImageUpdated(event: ProfileImageUpdated) {
        Logger.i(TAG, "onProfileImageUpdated: uri")
        // Kept so the delayed lambda can check isDestroyed and reach mPresenter after the 3000 ms
        // delay.
        val activity = this
        // profileHandler is bound to the looper the activity was created on, and the re-login runs 3000 ms later.
        // FCApp.screenWidth and screenHeight must be non-null by then.
        profileHandler.postDelayed({
            // run returns the postLogin stream. subscribe then takes a success handler, which
            // skips destroyed activities and passes the avatar with true to the presenter, and an
            // error handler that prints the stack trace.
            QualeVioApi.run {
                QualeVioApi.endpoints.postLogin(
                    FCApp.screenWidth!!,
                    FCApp.screenHeight!!
                )
            }.subscribe(
                { response ->
                    if (activity.isDestroyed) return@subscribe
                    // Each step in the chain is null-safe, but the !! below throws if any step
                    // gives null.
                    val avatar = response.data?.loggedinUser?.avatar

                    activity.mPresenter.loadProfilePicIntoTab(
                        avatar!!,
                        true
                    )

                }
            ) { e ->
                e.printStackTrace()
            }
        }, 3000)
    }

    @Subscribe
    fun onSwitchToFragmentEvent(event: SwitchToFragmentEvent) {
        mPresenter.onSwitchToFragmentEvent(event)
    }

    @Subscribe
    fun onModeratorMessageEvent(message: ModeratorMessageEvent) {
        Logger.i(TAG, String.format("onModeratorMessageEvent: %s", message.moderatorMessage))
        mPresenter.onModeratorMessageEvent(message)
    }

    @Subscribe
    fun onForceShutDown(event: ForceShutDownActivity) {
        // Posting ForceShutDownActivity on the bus closes this activity without waiting for the
        // presenter.
        finish()
    }

    @Subscribe
    fun onHomeViewChangedEvent(event: HomeViewChangedEvent) {
        mPresenter.onHomeViewChangedEvent()
    }

    fun toggleModLayout() {
        if (isModLayoutExpanded) {
            collapse()
        } else {
            expand()
        }
    }

    /**
     * Runs a 200 ms animation on the banner's height from its measured height to the screen height
     * plus 200 px. It also lifts the line limit on the message text, swaps the icon to collapse,
     * and raises z so the banner draws above views with elevation.
     */
    fun expand() {
        isModLayoutExpanded = true
        var displayMetrics = DisplayMetrics()

        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Example: with a measured height of 300 px and a 1920 px screen, the height animates from
        // 300 to 2120.
        var anim = ValueAnimator.ofInt(sliderView!!.measuredHeight, displayMetrics.heightPixels + 200);

        // Each frame writes the animated value into the layout params and sets them again, which
        // requests a new layout at that height.
        anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            val `val` = valueAnimator.animatedValue as Int
            val layoutParams: ViewGroup.LayoutParams =
                sliderView?.getLayoutParams()!!
            layoutParams.height = `val`
            sliderView?.setLayoutParams(layoutParams)
        })
        anim.setDuration(200);
        anim.start();

        bannerDescriptionText?.maxLines = 1000
        expandIcon?.setImageResource(R.drawable.collapse_icon)
        sliderView?.z = 999999999f
    }

    fun collapse() {
        isModLayoutExpanded = false
        var displayMetrics = DisplayMetrics()

        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // getDimension returns pixels as a float, and toInt truncates it, so 120.75 becomes 120.
        val collapsedHeight = resources.getDimension(R.dimen.moderator_message_layout_height)

        // Starts from the current measured height, so a collapse that interrupts an expand
        // animation shrinks from wherever the banner is at that moment.
        var anim = ValueAnimator.ofInt(
            sliderView!!.measuredHeight,
            collapsedHeight.toInt()
        );

        anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            val `val` = valueAnimator.animatedValue as Int
            val layoutParams: ViewGroup.LayoutParams =
                sliderView?.getLayoutParams()!!
            layoutParams.height = `val`
            sliderView?.setLayoutParams(layoutParams)
        })
        // The three-line limit applies straight away, while the height is still shrinking.
        bannerDescriptionText?.maxLines = 3
        anim.setDuration(200);
        anim.start();

        expandIcon?.setImageResource(R.drawable.expand_icon)
    }


    /**
     * A RecyclerView section with one header showing title and one row per string in list, using
     * the more-section header and item layouts.
     */
    private inner class ContactsSection internal constructor(
        internal val title: String,
        internal val list: List<String>
    ) :
        StatelessSection(
            SectionParameters.builder()
                .itemResourceId(R.layout.dynamic_item_more_section)
                .headerResourceId(R.layout.dynamic_header_more_section)
                .build()
        ) {

        override fun getContentItemsTotal(): Int {
            return list.size
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            // position is the index inside this section, not inside the whole adapter.
            val name = list[position]

            itemHolder.tvItem.text = name

            // The position in the section is looked up at click time from adapterPosition. If
            // sectionAdapter is null, %s prints "null".
            itemHolder.rootView.setOnClickListener { view ->
                Toast.makeText(
                    this@HomeActivity, String.format(
                        "Clicked on position #%s of Section %s",
                        sectionAdapter?.getPositionInSection(itemHolder.adapterPosition), title
                    ), Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            // The !! throws if the header holder is null.
            val headerHolder = holder as HeaderViewHolder?
            headerHolder!!.tvTitle.text = title
        }
    }

    /**
     * Looks up the title view once at creation, so binding only sets its text.
     */
    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView
        init {
            tvTitle = view.findViewById(R.id.tvTitle)
        }
    }

    /**
     * rootView is the row itself; ContactsSection attaches the click listener to it.
     */
    private inner class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val tvItem: TextView
        init {
            tvItem = rootView.findViewById(R.id.tvItem)
        }
    }
}
