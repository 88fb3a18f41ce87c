/*
 * Shows announcements in a RecyclerView, driven by AnnouncementsPresenter through the
 * AnnouncementsView callbacks for progress, the empty-state text and the list contents.
 * onCreateView binds the views and the adapter first, and only then starts the presenter. The
 * presenter can call back right away, and those callbacks touch the lateinit views. The
 * navigation, dialog and error callbacks are empty, so those presenter requests do nothing in this
 * fragment.
 */
package com.cyvotor.android.announcements

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.announcements.presenter.AnnouncementsPresenter
import com.cyvotor.android.announcements.view.AnnouncementsView
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.helper.ActivitiesHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.home.adapter.ActivitiesAdapter
import com.cyvotor.android.library.R
import com.wang.avi.AVLoadingIndicatorView

class AnnouncementsFragment : BaseFragment(), AnnouncementsView {

    /**
     * The presenter is created when the field initializes, before any view exists, and it holds
     * this fragment as its view.
     */
    var mPresenter = AnnouncementsPresenter(this)
    var mAdapter: ActivitiesAdapter? = null
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var noAnnouncementsText: TextView

    override fun setShowActionBar(showActionBar: Boolean) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.activity_announcement, container, false)
        recyclerView = view.findViewById(R.id.list)
        progressBar = view.findViewById(R.id.progressBar)
        noAnnouncementsText = view.findViewById(R.id.no_announcements_textview)

        // The host activity must be a BaseActivity; any other host makes this cast throw.
        mAdapter = ActivitiesAdapter(activity as BaseActivity)
        recyclerView.adapter = mAdapter

        // Must come after the views and the adapter are set, because presenter callbacks such as
        // setShowProgress or setContents use them.
        mPresenter.onCreate(savedInstanceState)

        // Posted on each view creation so bus listeners learn the home view changed.
        BusProvider.post(HomeViewChangedEvent())

        return view
    }


    /**
     * Contents that arrive before the adapter exists are dropped. The converted list is asserted
     * non-null, so a null result throws.
     */
    override fun setContents(contents: ArrayList<Content>) {
        if (mAdapter != null) {
            val contentModules = ActivitiesHelper.convertContentsToContentModules(contents)
            mAdapter?.setData(contentModules!!, false)
        }
    }

    override fun onApiError(message: String?) {}

    override fun setShowProgress(showProgress: Boolean) {
        progressBar.visibility = if (showProgress) View.VISIBLE else View.GONE
    }

    override fun setShowNoAnnouncementsView(showNoAnnouncementsView: Boolean) {
        noAnnouncementsText.visibility = if (showNoAnnouncementsView) View.VISIBLE else View.GONE
    }

    override fun navigateToActivity(mIntent: Intent) {}

    override fun showAlertDialogWithDismiss(title: String, message: String) {}

    override fun showAlertDialogWithDismiss(title: String, message: String, listener: DialogInterface.OnClickListener, neutralText: String?) {}

    override fun showAlertDialogWithTwoOptions(message: String, positiveButtonText: String, negativeButtonText: String, positivelistener: DialogInterface.OnClickListener, negativelistener: DialogInterface.OnClickListener) {}

    override fun showAlertDialogWithTwoOptions(title: String?, message: String, positiveButtonText: String, negativeButtonText: String, positivelistener: DialogInterface.OnClickListener, negativelistener: DialogInterface.OnClickListener) {}

    /**
     * Casts on each access, so it throws if the fragment is detached or hosted by a
     * non-BaseActivity.
     */
    override val baseActivity: BaseActivity get() = activity as BaseActivity


}
