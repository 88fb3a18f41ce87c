/*
 * Shows the user's communities in a RecyclerView through a CommunitiesAdapter and leaves the
 * decisions to ManageCommunitiesPresenter. The presenter pushes results back through the view
 * methods: setCommunities, setShowProgressBar, clearAdapter and getAdapter. Taps on a row go
 * straight to the presenter, so the activity keeps no selection state of its own. Two bus events
 * arrive while the screen is resumed. A finished community add is passed to the presenter, and a
 * completed community switch is logged to analytics and then closes the screen.
 */
package com.cyvotor.android.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.OnFinishedAddingNewCommunity
import com.cyvotor.android.events.PostSwitchCommunityLoginEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.home.presenter.ManageCommunitiesPresenter
import com.cyvotor.android.home.view.ManageCommunitiesView
import com.cyvotor.android.library.R
import com.cyvotor.android.login.adapter.CommunitiesAdapter
import com.squareup.otto.Subscribe

class ManageCommunitiesActivity : BaseActivity(), ManageCommunitiesView {

    var list: RecyclerView? = null

    var progressLayout: RelativeLayout? = null

    /**
     * Both objects are built with this during field initialisation, before onCreate looks up the
     * views, so a progress call the presenter makes before then does nothing because of the safe
     * calls.
     */
    var mPresenter: ManageCommunitiesPresenter = ManageCommunitiesPresenter(this)
    var mAdapter: CommunitiesAdapter = CommunitiesAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_communities)
        list = findViewById(R.id.list) as RecyclerView
        progressLayout = findViewById(R.id.progressLayout) as RelativeLayout
        // The presenter starts only after both views are found, so anything it shows during its
        // own onCreate reaches real views.
        mPresenter.onCreate(savedInstanceState)
        list?.adapter = mAdapter
        // Each tapped community is handed to the presenter unchanged.
        mAdapter.setOnCommunitySelectedListener(object : CommunitiesAdapter.OnCommunitySelectedListener {
            override fun onCommunitySelected(community: Community) {
                mPresenter.onCommunitySelected(community)
            }
        })
    }

    override fun setCommunities(communities: ArrayList<Community>) {
        mAdapter.setData(communities)
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun onResume() {
        super.onResume()
        // Subscriptions run only between onResume and onPause, so the two @Subscribe handlers fire
        // only while this screen is in the foreground.
        BusProvider.register(this)
    }

    override fun onPause() {
        super.onPause()
        BusProvider.unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class sees the result first, and then the presenter gets the same request code,
        // result code and intent.
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun setShowProgressBar(show: Boolean) {
        progressLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * This exposes the adapter so the presenter can work on it directly instead of only replacing
     * its data.
     */
    override fun getAdapter(): CommunitiesAdapter {
        return mAdapter
    }

    override fun clearAdapter() {
        mAdapter.clear()
    }

    @Subscribe
    fun OnFinishedAddingNewCommunityEvent(event: OnFinishedAddingNewCommunity) {
        mPresenter.onFinishedAddingNewCommunity()
    }

    @Subscribe
    fun onPostSwitchCommunityLoginEvent(event: PostSwitchCommunityLoginEvent) {
        // The analytics manager can be null, and then the safe call skips logging. finish() still
        // runs, so a successful switch always closes this screen.
        FCApp.getAnalyticsManager()?.logEvent(EventDetails(EventName.SWITCHED_COMMUNITY))
        finish()
    }
}
