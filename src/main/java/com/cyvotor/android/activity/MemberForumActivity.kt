/*
 * Hosts a member forum screen that a MemberForumPresenter drives through the MemberForumDetailView
 * setters implemented here. onCreate binds every view and attaches the posts adapter to the
 * RecyclerView and the featured adapter to the ViewPager and its CircleIndicator. Only then does
 * it call the presenter's onCreate, so setters reached from there find the lateinit views set.
 * Button clicks, sorting menu choices and activity results are passed to the presenter, which
 * pushes data and visibility back through the setters.
 */
package com.cyvotor.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.cyvotor.android.activity.adapter.MemberForumActivitiesAdapter
import com.cyvotor.android.activity.presenter.MemberForumPresenter
import com.cyvotor.android.activity.view.MemberForumDetailView
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.GeoUnlockEvent
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.home.adapter.SimpleUserActivitiesAdapter
import com.cyvotor.android.library.R
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator

import org.jetbrains.anko.backgroundColor

class MemberForumActivity : BaseActivity(),
    MemberForumDetailView {

    /**
     * Bound in onCreate and handed out by getScrollView; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nestedScrollView: NestedScrollView

    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    override fun setSubTitle(subTitle: String) {
        subTitleTextView.text = subTitle
    }

    override fun setDescription(description: Spanned?) {
        contentTextView.text = description
    }

    /**
     * GONE rather than INVISIBLE, so the hidden indicator takes no layout space; the other
     * visibility setters here follow the same pattern.
     */
    override fun setShowLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setUserActivities(userActivities: ArrayList<Content>) {
        mAdapter.setData(userActivities)
    }

    override fun setShowUnlockGeoContentButton(show: Boolean) {
        // The safe call makes this a no-op when the layout has no unlock button.
        unlockGeoContentButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Only a true value shows the long toast; false does nothing, so it cannot hide a toast
     * already on screen.
     */
    override fun setShowCannotGeoLockContent(show: Boolean) {
        if (show) {
            Toast.makeText(this, resources.getString(R.string.cannot_unlock_geo_content), Toast.LENGTH_LONG).show()
        }
    }

    override fun setShowNoMemberPostsView(show: Boolean) {
        emptyLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clearUserPosts() {
        mAdapter.clearContent()
    }

    override fun setShowMainLayout(show: Boolean) {
        mainLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowPostButton(show: Boolean) {
        addPostButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setPostButtonColor(color: Int) {
        addPostButton.setBackgroundColor(color)
    }

    /**
     * Exposes the same presenter instance created in the field initializer below, typed as
     * BasePresenter.
     */
    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun setUserFeaturedActivities(userFeatured: ArrayList<Content>) {
        userContentAdapter.setData(userFeatured)
    }

    override fun setShowFeaturedTitle(show: Boolean) {
        featuredContentTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowFeaturedContent(show: Boolean) {
        userContentLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowGeoUnLockedMessageLayout(show: Boolean) {
        geoUnlockedMessageLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setGeoUnlockedText(text: String) {
        geoUnlockedMessageTextView.text = text
    }

    override fun setGeoUnlockButtonBackgroundColor(color: Int) {
        unlockGeoContentButton?.backgroundColor = color
    }

    override fun setShowUserPosts(show: Boolean) {
        recyclerView.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getAdapter(): MemberForumActivitiesAdapter {
        return mAdapter
    }

    override fun getRecyclerListView(): RecyclerView {
        return recyclerView
    }

    /**
     * A disabled button stays visible but is drawn at half opacity, 0.5 versus 1.0, so it reads as
     * inactive.
     */
    override fun setEnablePostButton(enable: Boolean) {
        addPostButton.isEnabled = enable
        addPostButton.alpha = if (enable) 1F else 0.5F
    }

    override fun setInstructions(instructions: Spanned?) {
        instructionTextView.text = instructions
    }

    override fun getScrollView(): NestedScrollView {
        return nestedScrollView
    }

    /**
     * Tag passed to Logger by onActivityResult and onGeoUnlockEvent.
     */
    val TAG = "MemberForumActivity"

    lateinit var recyclerView: RecyclerView
    lateinit var titleTextView: TextView
    lateinit var subTitleTextView: TextView
    lateinit var contentTextView: TextView
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var addPostButton: RelativeLayout
    /**
     * Nullable, unlike the other views, because findViewById may not find this button in the
     * layout.
     */
    var unlockGeoContentButton: RelativeLayout? = null
    lateinit var emptyLayout: LinearLayout
    lateinit var mainLayout: LinearLayout
    lateinit var userContentPager: ViewPager
    lateinit var indicator: CircleIndicator
    /**
     * These three are built with this during construction, before onCreate binds any view, so none
     * of the lateinit view fields is set at that moment.
     */
    var mAdapter: MemberForumActivitiesAdapter = MemberForumActivitiesAdapter(this)
    var mPresenter: MemberForumPresenter = MemberForumPresenter(this)
    var userContentAdapter: SimpleUserActivitiesAdapter = SimpleUserActivitiesAdapter(this)
    lateinit var userContentLayout: RelativeLayout
    lateinit var featuredContentTextView: TextView
    lateinit var geoUnlockedMessageLayout: RelativeLayout
    lateinit var geoUnlockedMessageTextView: TextView
    lateinit var instructionTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_forum_activity)
        // Each lookup must come before any setter or getter touches the matching field.
        nestedScrollView = findViewById(R.id.scrollView)
        recyclerView = findViewById(R.id.list)
        titleTextView = findViewById(R.id.titleTextView)
        subTitleTextView = findViewById(R.id.subTitleTextView)
        contentTextView = findViewById(R.id.contentTextView)
        progressBar = findViewById(R.id.progressBar)
        addPostButton = findViewById(R.id.addPostButton)
        emptyLayout = findViewById(R.id.emptyLayout)
        mainLayout = findViewById(R.id.mainLayout)
        userContentPager = findViewById(R.id.viewPager)
        indicator = findViewById(R.id.indicator)
        userContentLayout = findViewById(R.id.userContentLayout)
        featuredContentTextView = findViewById(R.id.featuredContentTextView)
        geoUnlockedMessageLayout = findViewById(R.id.geoUnlockedMessageLayout)
        geoUnlockedMessageTextView = findViewById(R.id.geoUnlockedMessageTextView)
        instructionTextView = findViewById(R.id.instructionTextView)
        // the unlock button is optional in the layout
        unlockGeoContentButton = findViewById(R.id.unlockGeoContentButton)
        // When the button is absent no listener is set, and the unlock path to the presenter can't
        // be reached from this screen.
        unlockGeoContentButton?.setOnClickListener { mPresenter.onUnlockGeoContentClicked() }
        addPostButton.setOnClickListener { mPresenter.onAddPostClicked() }
        // A LinearLayoutManager makes the posts list a single vertical column.
        recyclerView.adapter = mAdapter
        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        userContentPager.adapter = userContentAdapter
        // The indicator reads its page count from the pager.
        indicator.setViewPager(userContentPager)
        // The observer is registered so the indicator is told when the featured adapter reports a
        // data change, for example after setUserFeaturedActivities.
        userContentAdapter.registerDataSetObserver(indicator.dataSetObserver)
        // Sets the movement method that handles touches on the description text.
        contentTextView.movementMethod = CustomLinkMovementMethod.getInstance(this)
        // Runs last, after every view, adapter and listener is in place, so a setter reached from
        // here works on bound views.
        mPresenter.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuInflater = menuInflater
        // Returning true makes the inflated sorting menu show.
        menuInflater.inflate(R.menu.member_forum_sorting_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the item id goes to the presenter, and super still runs, so the base handling of
        // the item is kept.
        mPresenter.onOptionMenuSelected(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(TAG, "onActivityResult")
        // Forwarded after super and the log line, with requestCode, resultCode and the possibly
        // null data passed through unchanged.
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Otto subscriber for GeoUnlockEvent; it only logs and changes no view or presenter state.
     */
    @Subscribe
    fun onGeoUnlockEvent(event: GeoUnlockEvent) {
        Logger.i(TAG, "onGeoUnlockEvent")
    }
}
