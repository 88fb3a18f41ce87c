/*
 * Shows the content modules of a topic or category in a RecyclerView. onCreateView inflates the
 * layout and binds an ActivitiesAdapter to the list. It then hands the saved state, or the
 * arguments, to the presenter. The presenter reports back through setContents, setShowProgress and
 * setShowNoActivitiesView. The views are lateinit and assigned only in onCreateView, so those
 * callbacks rely on it having run first.
 */
package com.cyvotor.android.topicsCategories

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.announcements.view.TopicsCategoriesActivitiesView
import com.cyvotor.android.api.model.ContentModulesBean
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.home.adapter.ActivitiesAdapter
import com.cyvotor.android.library.R
import com.cyvotor.android.topicsCategories.presenter.TopicsCategoriesActivitiesPresenter
import com.wang.avi.AVLoadingIndicatorView

class TopicsCategoriesActivitiesFragment : BaseFragment(), TopicsCategoriesActivitiesView {
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var noActivitiesText: TextView
    var mAdapter: ActivitiesAdapter? = null
    /**
     * Built together with the fragment, before onCreateView has assigned any of the views above.
     */
    var mPresenter: TopicsCategoriesActivitiesPresenter =
        TopicsCategoriesActivitiesPresenter(this)
    lateinit var recyclerView:RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(
            R.layout.activity_topics_categories_activities, container, false)

        recyclerView = layout.findViewById<View>(R.id.list) as RecyclerView
        progressBar = layout.findViewById(R.id.progressBar)
        noActivitiesText = layout.findViewById(R.id.no_activities_textview)
        // baseActivity casts the host, so this fragment must be attached to a BaseActivity here.
        mAdapter = ActivitiesAdapter(baseActivity)
        recyclerView.run {
            adapter = mAdapter
        }

        // Saved state takes priority over the arguments; on a first launch with arguments the
        // arguments are used, and if both are null the presenter receives null.
        var bundle = savedInstanceState ?: arguments
        // Called only after the adapter is attached, so contents the presenter sets during
        // onCreate reach the adapter instead of being skipped by the null-safe call.
        mPresenter.onCreate(bundle)

        BusProvider.post(HomeViewChangedEvent())

        // Returns true for the back key, consuming both its down and up events at this layout;
        // every other key returns false and passes on.
        layout.setOnKeyListener { v, keyCode, event ->
            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
        }

        return layout
    }

    override fun setContents(contents: ArrayList<ContentModulesBean>, isTopic: Boolean?) {
        // Does nothing while mAdapter is still null, that is before onCreateView has created it.
        mAdapter?.setData(contents,false,isTopic)
    }

    override fun setShowProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowNoActivitiesView(show: Boolean) {
        noActivitiesText.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onCreateView has assigned the
     * list.
     */
    override fun getList(): RecyclerView {
      return recyclerView
    }

    /**
     * The cast throws when the fragment is detached and activity is null, or when the host is not
     * a BaseActivity.
     */
    override val baseActivity: BaseActivity get() =activity as BaseActivity
    override fun navigateToActivity(intent: Intent) {

    }

    override fun onApiError(message: String?) {

    }

    override fun setShowActionBar(show: Boolean) {

    }

    override fun showAlertDialogWithDismiss(title: String, message: String) {

    }

    override fun showAlertDialogWithDismiss(title: String, message: String, listener: DialogInterface.OnClickListener, negativeText: String?) {

    }

    override fun showAlertDialogWithTwoOptions(
        message: String,
        positiveText: String,
        negativeText: String,
        positivelistener: DialogInterface.OnClickListener,
        negativelistener: DialogInterface.OnClickListener
    ) {

    }

    override fun showAlertDialogWithTwoOptions(title: String?, message: String, positiveText: String, negativeText: String, positivelistener: DialogInterface.OnClickListener, negativelistener: DialogInterface.OnClickListener) {

    }
}
