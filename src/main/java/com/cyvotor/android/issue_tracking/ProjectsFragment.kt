/*
 * Shows a list of projects in a RecyclerView and serves as the view for ProjectsPresenter, which
 * is built with this fragment and reports back through setContents, setShowProgress and
 * setShowNoProjectsView. onCreateView binds the views and attaches the adapter before calling the
 * presenter's onCreate, so those callbacks find their targets ready. It also posts a
 * HomeViewChangedEvent on the bus and consumes the back key.
 */
package com.cyvotor.android.issue_tracking

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ProjectModel
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.issue_tracking.adapter.ProjectsAdapter
import com.cyvotor.android.issue_tracking.presenter.ProjectsPresenter
import com.cyvotor.android.issue_tracking.view.ProjectsView
import com.cyvotor.android.library.R
import com.wang.avi.AVLoadingIndicatorView

class ProjectsFragment : BaseFragment(), ProjectsView {

    /**
     * Lateinit views are assigned only in onCreateView; if the presenter touches them before then,
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var noActivitiesText: TextView
    /**
     * Gives the presenter the same RecyclerView the adapter is attached to.
     */
    override fun getList(): RecyclerView {
        return recyclerView
    }

    /**
     * Null until onCreateView, so a setContents call made earlier is silently dropped by the safe
     * call.
     */
    var mAdapter: ProjectsAdapter? = null
    /**
     * Built when the fragment is constructed, before any view exists, so the presenter must not
     * call back into the view until onCreate.
     */
    var mPresenter: ProjectsPresenter = ProjectsPresenter(this)


    override fun setContents(contents: List<ProjectModel>) {
        mAdapter?.setData(contents, true)
    }

    override fun setShowProgress(show: Boolean) {
        if (show) {
            progressBar.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
            progressBar.visibility = View.GONE
        }
    }

    override fun setShowNoProjectsView(show: Boolean) {
        if (show) {
            noActivitiesText.visibility = View.VISIBLE
        } else {
            noActivitiesText.visibility = View.GONE
        }
    }

    override val baseActivity: BaseActivity get() {
        // Throws if the fragment is detached (activity is null) or its host is not a BaseActivity.
        return activity as BaseActivity
    }

    override fun navigateToActivity(intent: Intent) {

    }

    override fun onApiError(message: String?) {

    }

    fun onBackPressed(): Boolean {
        // False means this fragment leaves the back press to its host.
        return false
    }

    override fun setShowActionBar(show: Boolean) {
    }

    override fun showAlertDialogWithTwoOptions(message: String, positiveText: String, negativeText: String, positivelistener: DialogInterface.OnClickListener, negativelistener: DialogInterface.OnClickListener) {
    }

    override fun showAlertDialogWithTwoOptions(title: String?, message: String, positiveText: String, negativeText: String, positivelistener: DialogInterface.OnClickListener, negativelistener: DialogInterface.OnClickListener) {
    }

    override fun showAlertDialogWithDismiss(title: String, message: String) {
    }

    override fun showAlertDialogWithDismiss(title: String, message: String, listener: DialogInterface.OnClickListener, negativeText: String?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_issue_tracking_projects, container, false)
        recyclerView = view.findViewById(R.id.list)
        progressBar = view.findViewById(R.id.progressBar)
        noActivitiesText = view.findViewById(R.id.no_activities_textview)
        // Starts hidden until the presenter asks for it through setShowProgress.
        progressBar.visibility = View.GONE
        mAdapter = ProjectsAdapter(activity as BaseActivity)
        recyclerView.adapter = mAdapter
        // Restored state wins over the fragment arguments; when both are null, the presenter's
        // onCreate gets null.
        var bundle = savedInstanceState
        if (bundle == null) {
            bundle = arguments
        }
        // Runs after the adapter is attached, so contents delivered during onCreate reach the
        // list.
        mPresenter.onCreate(bundle)
        // Posted on every view creation, including recreation after rotation.
        BusProvider.post(HomeViewChangedEvent())
        // Consume the back key
        view.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // True for the back key on both key down and key up consumes it; every other key
                // returns false and passes through.
                return keyCode == KeyEvent.KEYCODE_BACK
            }
        })
        return view

    }
}
