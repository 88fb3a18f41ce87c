/*
 * Lists communities through a CommunitiesAdapter whose data comes from
 * SelectFromCommunitiesPresenter via setCommunities. No row listener is set here. Selections
 * instead arrive as PostLoginCommunitiesEvent on the bus while the screen is resumed. Each event
 * with a community id is first recorded in a map shared by all instances and then handed to the
 * presenter.
 */
package com.cyvotor.android.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.PostLoginCommunitiesEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.home.presenter.SelectFromCommunitiesPresenter
import com.cyvotor.android.home.view.SelectFromCommunitiesView
import com.cyvotor.android.library.R
import com.cyvotor.android.login.adapter.CommunitiesAdapter
import com.squareup.otto.Subscribe

class SelectFromCommunitiesActivity  : BaseActivity(), SelectFromCommunitiesView {

    /**
     * The map lives in the companion object, so it is shared by every instance and outlives any
     * single activity. Here entries are only ever added.
     */
    companion object {
        // Ids of the communities whose login events were handled
        var processedEvents: HashMap<String, Boolean> = HashMap<String, Boolean>()
    }

    var list: RecyclerView? = null

    var progressLayout: RelativeLayout? = null

    var mPresenter: SelectFromCommunitiesPresenter = SelectFromCommunitiesPresenter(this)
    var mAdapter: CommunitiesAdapter = CommunitiesAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_communities)

        // Setup the views
        list = findViewById(R.id.list) as RecyclerView
        progressLayout = findViewById(R.id.progressLayout) as RelativeLayout

        mPresenter.onCreate(savedInstanceState)

        list?.adapter = mAdapter

    }

    /**
     * This accepts any List, where the manage screen's version requires an ArrayList.
     */
    override fun setCommunities(communities: List<Community>) {
        mAdapter.setData(communities)
    }

    override fun getPresenter(): BasePresenter {
        return mPresenter
    }

    override fun onResume() {
        super.onResume()
        // As on the manage screen, events reach this activity only while it is resumed.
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
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun setShowProgressBar(show: Boolean) {
        progressLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    @Subscribe
    fun onClickedOnCommunityEvent(event: PostLoginCommunitiesEvent) {

        var community: Community? = event.community
        // If the community or its id is null, the whole event is dropped: nothing is recorded and
        // the presenter is not called.
        community?.id?.let {
            // The id is converted to Int and then written as a decimal string, so id 42 is stored
            // under the key "42" with the value true.
            processedEvents.put(it.toInt().toString(), true)
            mPresenter.postLoginCommunities(event)
        }
    }
}
