/*
 * Shows a list of issues in a RecyclerView and hands the loading work to IssuesPresenter.
 * onCreateView builds the adapter, registers with the event bus and starts the presenter; the
 * presenter then fills the list through setIssues and toggles the spinner through
 * setShowProgressBar. Returning from a screen started with ISSUES_CODE reloads the issues, and
 * reload lets outside code trigger a load. The fragment unregisters from the bus in onDestroy.
 */
package com.cyvotor.android.issue_tracking

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.issue_tracking.adapter.IssuesAdapter
import com.cyvotor.android.issue_tracking.presenter.IssuesAdapterPresenter
import com.cyvotor.android.issue_tracking.presenter.IssuesPresenter
import com.cyvotor.android.issue_tracking.view.IssuesView
import com.cyvotor.android.library.R
import com.wang.avi.AVLoadingIndicatorView

class IssuesFragment : BaseFragment(), IssuesView {

    /**
     * The presenter reaches the adapter through the IssuesView interface; it stays null until
     * onCreateView runs.
     */
    override val issuesAdapter: IssuesAdapter? get() {
        return mAdapter
    }

    private var mAdapter: IssuesAdapter? = null
    /**
     * Created together with the fragment, but progressBar and recycleView are only set in
     * onCreateView, so the presenter must not touch the views before then.
     */
    private val mPresenter: IssuesPresenter = IssuesPresenter(this)
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var recycleView: RecyclerView

    override fun setIssues(issues: List<IssueItem>) {
        mAdapter?.setData(issues)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Reuses the activities list layout, which provides the progressBar and list views looked
        // up below.
        val view = inflater.inflate(R.layout.activities_list_view, container, false)
        progressBar = view.findViewById(R.id.progressBar)

        recycleView = view.findViewById(R.id.list)
        // Needs an attached activity, because the !! throws when activity is null.
        mAdapter = IssuesAdapter(activity!!)
        recycleView.adapter = mAdapter
        bindView(view)
        BusProvider.register(this)
        // When the fragment is recreated the presenter starts from the saved state, otherwise from
        // the fragment arguments.
        mPresenter.onCreate(if (savedInstanceState == null) arguments else savedInstanceState)
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads for any result code, not only RESULT_OK, whenever the request was ISSUES_CODE.
        if (requestCode == IssuesAdapterPresenter.ISSUES_CODE) {
            mPresenter.loadIssues()
        }
    }

    override fun setShowProgressBar(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun getList(): RecyclerView {
        return recycleView
    }

    /**
     * Leaving clear at false passes false on to loadIssues; callers pass true to request a cleared
     * reload.
     */
    fun reload(clear: Boolean = false) {
        mPresenter.loadIssues(clear)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the BusProvider.register call in onCreateView.
        BusProvider.unregister(this)
    }
}
