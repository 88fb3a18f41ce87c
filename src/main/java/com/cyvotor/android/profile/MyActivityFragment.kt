/*
 * Shows an activity screen: a block of paired stat values and titles above a scrolling list of
 * notification items. A MyActivityPresenter built with this fragment as its view drives the
 * screen. The fragment binds views in onCreateView, forwards toggle clicks to the presenter, and
 * exposes setters the presenter calls to fill titles, animate numeric values, show or hide the
 * empty message, toggle button and progress indicator, and push list content into the adapter.
 * Every lateinit view field is assigned in onCreateView, so no setter may run before that method
 * has bound them.
 */
package com.cyvotor.android.profile

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daasuu.cat.CountAnimationTextView
import com.cyvotor.android.api.model.NotificationBean
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.MyActivitiesAdapter
import com.cyvotor.android.profile.presenter.MyActivityPresenter
import com.cyvotor.android.profile.view.MyActivityView
import com.wang.avi.AVLoadingIndicatorView

/**
 * Acts as the MyActivityView the presenter writes to; besides view references and the adapter it
 * keeps no screen data of its own.
 */
class MyActivityFragment: BaseFragment(), MyActivityView {

    /**
     * Created as a field initializer, so the presenter receives this fragment as its view before
     * any view exists; presenter calls that touch views are only valid once onCreateView has bound
     * them.
     */
    var mPresenter: MyActivityPresenter = MyActivityPresenter(this)
    /**
     * Null until onCreateView creates it; setContent uses a safe call, so content passed before
     * then is ignored rather than queued.
     */
    var mAdapter: MyActivitiesAdapter? = null
    /**
     * Passed as the duration to every count animation below, so all numeric stats finish counting
     * together.
     */
    val DELAY = 1000L
    /**
     * Returned to the presenter by getStatView, letting the presenter show, hide or animate the
     * whole stat block itself.
     */
    lateinit var statsLayout: RelativeLayout
    lateinit var toggleButton: ImageView
    /**
     * Each stat slot pairs a numeric view, animated by its set...TextView setter, with a title
     * view set as plain text by its set...TitleTextView setter; four rows with a left and right
     * slot give eight pairs.
     */
    lateinit var stat1RightTextView: CountAnimationTextView
    lateinit var stat1RightTitleTextView: CountAnimationTextView
    lateinit var stat2RightTextView: CountAnimationTextView
    lateinit var stat2RightTitleTextView: CountAnimationTextView
    lateinit var stat1LeftTextView: CountAnimationTextView
    lateinit var stat1LeftTitleTextView: CountAnimationTextView
    lateinit var stat2LeftTextView: CountAnimationTextView
    lateinit var stat2LeftTitleTextView: CountAnimationTextView
    lateinit var stat3LeftTextView: CountAnimationTextView
    lateinit var stat3LeftTitleTextView: CountAnimationTextView
    lateinit var stat3RightTextView: CountAnimationTextView
    lateinit var stat3RightTitleTextView: CountAnimationTextView
    lateinit var stat4LeftTextView: CountAnimationTextView
    lateinit var stat4LeftTitleTextView: CountAnimationTextView
    lateinit var stat4RightTextView: CountAnimationTextView
    lateinit var stat4RightTitleTextView: CountAnimationTextView
    lateinit var recyclerView: RecyclerView
    lateinit var noActivitiesTextView: TextView
    lateinit var progressBar: AVLoadingIndicatorView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated without attaching to container because the fragment manager attaches the
        // returned view itself; attaching here as well would add it to a parent twice.
        val view = inflater.inflate(R.layout.activity_my_activity, container, false)
        statsLayout = view.findViewById(R.id.statsLayout)
        toggleButton = view.findViewById(R.id.toggleButton)
        stat1RightTextView = view.findViewById(R.id.stat1RightTextView)
        stat1RightTitleTextView = view.findViewById(R.id.stat1RightTitleTextView)
        stat2RightTextView = view.findViewById(R.id.stat2RightTextView)
        stat2RightTitleTextView = view.findViewById(R.id.stat2RightTitleTextView)

        stat1LeftTextView = view.findViewById(R.id.stat1LeftTextView)
        stat1LeftTitleTextView = view.findViewById(R.id.stat1LeftTitleTextView)
        stat2LeftTextView = view.findViewById(R.id.stat2LeftTextView)
        stat2LeftTitleTextView = view.findViewById(R.id.stat2LeftTitleTextView)
        stat3LeftTextView = view.findViewById(R.id.stat3LeftTextView)
        stat3LeftTitleTextView = view.findViewById(R.id.stat3LeftTitleTextView)
        stat3RightTextView = view.findViewById(R.id.stat3RightTextView)
        stat3RightTitleTextView = view.findViewById(R.id.stat3RightTitleTextView)
        stat4LeftTextView = view.findViewById(R.id.stat4LeftTextView)
        stat4LeftTitleTextView = view.findViewById(R.id.stat4LeftTitleTextView)
        stat4RightTextView = view.findViewById(R.id.stat4RightTextView)
        stat4RightTitleTextView = view.findViewById(R.id.stat4RightTitleTextView)

        recyclerView = view.findViewById(R.id.list)
        noActivitiesTextView = view.findViewById(R.id.no_activities_textview)
        progressBar = view.findViewById(R.id.progressBar)

        // Looks up the same view already stored in toggleButton; the click only forwards to the
        // presenter, which decides how to flip the stat block and arrow through getStatView and
        // setBannerArrowImageRotation.
        view.findViewById<ImageView>(R.id.toggleButton).setOnClickListener {
            mPresenter.toggleStatView()
        }

        // Runs after every view field is bound but before the adapter exists, so presenter setters
        // that touch the stat views work here, while a setContent call made synchronously from
        // onCreate would find mAdapter null and be dropped.
        mPresenter.onCreate(savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager

        // The cast throws if the host activity is not a BaseActivity.
        mAdapter = MyActivitiesAdapter(activity as BaseActivity)
        recyclerView.adapter = mAdapter

        return view
    }

    /**
     * Hands the whole list to the adapter; does nothing while mAdapter is still null.
     */
    override fun setContent(content: ArrayList<NotificationBean>) {
        mAdapter?.setContent(content)
    }

    override fun getStatView(): RelativeLayout {
        return statsLayout
    }

    /**
     * Rotates around the horizontal axis, so a value of 180 flips the arrow upside down instead of
     * turning it within the screen plane.
     */
    override fun setBannerArrowImageRotation(rotation: Float) {
        toggleButton.rotationX = rotation
    }

    /**
     * Counts up from 0 to the parsed value over DELAY with an accelerating curve; for "42" the
     * view runs from 0 to 42. text must be a plain decimal integer, since toInt throws
     * NumberFormatException on anything else, such as "3.5".
     */
    override fun setStat1LeftTextView(text: String) {
        stat1LeftTextView.setAnimationDuration(DELAY)
        stat1LeftTextView.countAnimation(0, text.toInt())
        stat1LeftTextView.setInterpolator(AccelerateInterpolator())
    }

    /**
     * Title setters assign text directly with no animation, unlike the numeric setters.
     */
    override fun setStat1LeftTitleTextView(text: String) {
        stat1LeftTitleTextView.text = text
    }

    override fun setStat1RightTitleTextView(text: String) {
        stat1RightTitleTextView.text = text
    }

    /**
     * Same count-up as the left stat of row 1; this pattern repeats for every numeric slot in rows
     * 2 to 4.
     */
    override fun setStat1RightTextView(text: String) {
        stat1RightTextView.setAnimationDuration(DELAY)
        stat1RightTextView.countAnimation(0, text.toInt())
        stat1RightTextView.setInterpolator(AccelerateInterpolator())
    }

    override fun setStat2RightTitleTextView(text: String) {
        stat2RightTitleTextView.text = text
    }

    override fun setStat2LeftTitleTextView(text: String) {
        stat2LeftTitleTextView.text = text
    }

    override fun setStat2LeftTextView(text: String) {
        stat2LeftTextView.setAnimationDuration(DELAY)
        stat2LeftTextView.countAnimation(0, text.toInt())
        stat2LeftTextView.setInterpolator(AccelerateInterpolator())
    }

    override fun setStat2RightTextView(text: String) {
        stat2RightTextView.setAnimationDuration(DELAY)
        stat2RightTextView.countAnimation(0, text.toInt())
        stat2RightTextView.setInterpolator(AccelerateInterpolator())
    }

    override fun setStat3LeftTextView(text: String) {
        stat3LeftTextView.setAnimationDuration(DELAY)
        stat3LeftTextView.countAnimation(0, text.toInt())
        stat3LeftTextView.setInterpolator(AccelerateInterpolator())
    }

    override fun setStat3LeftTitleTextView(text: String) {
        stat3LeftTitleTextView.text = text
    }

    override fun setStat3RightTitleTextView(text: String) {
        stat3RightTitleTextView.text = text
    }

    override fun setStat3RightTextView(text: String) {
        stat3RightTextView.setAnimationDuration(DELAY)
        stat3RightTextView.countAnimation(0, text.toInt())
        stat3RightTextView.setInterpolator(AccelerateInterpolator())
    }

    override fun setStat4LeftTextView(text: String) {
        stat4LeftTextView.setAnimationDuration(DELAY)
        stat4LeftTextView.countAnimation(0, text.toInt())
        stat4LeftTextView.setInterpolator(AccelerateInterpolator())
    }

    override fun setStat4LeftTitleTextView(text: String) {
        stat4LeftTitleTextView.text = text
    }

    override fun setStat4RightTitleTextView(text: String) {
        stat4RightTitleTextView.text = text
    }

    override fun setStat4RightTextView(text: String) {
        stat4RightTextView.setAnimationDuration(DELAY)
        stat4RightTextView.countAnimation(0, text.toInt())
        stat4RightTextView.setInterpolator(AccelerateInterpolator())
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden message takes no layout space and the list
     * can fill it.
     */
    override fun setShowNoActivities(show: Boolean) {
        noActivitiesTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowToggleButton(show: Boolean) {
        toggleButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Visibility is the only state kept for the indicator; the presenter is responsible for
     * switching it off once loading ends.
     */
    override fun setShowProgressBar(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowActionBar(show: Boolean) {

    }

    override fun onApiError(message: String?) {

    }

    /**
     * Casting null to a non-null type throws, so reading this while the fragment is detached from
     * its activity fails.
     */
    override val baseActivity: BaseActivity get() {
        return activity as BaseActivity
    }
    override fun showAlertDialogWithDismiss(title: String, message: String) {
    }

    override fun showAlertDialogWithDismiss(
        title: String,
        message: String,
        listener: DialogInterface.OnClickListener,
        negativeText: String?
    ) {
    }

    override fun showAlertDialogWithTwoOptions(
        message: String,
        positiveText: String,
        negativeText: String,
        positivelistener: DialogInterface.OnClickListener,
        negativelistener: DialogInterface.OnClickListener
    ) {
    }

    override fun showAlertDialogWithTwoOptions(
        title: String?,
        message: String,
        positiveText: String,
        negativeText: String,
        positivelistener: DialogInterface.OnClickListener,
        negativelistener: DialogInterface.OnClickListener
    ) {
    }

    override fun navigateToActivity(intent: Intent) {

    }
}
