/*
 * Hosts ProjectsFragment in the shared fragment container with the toolbar shown, no custom
 * layout, empty fragment arguments and no presenter. When the user presses back, it sets
 * RESULT_CANCELED as the activity result for the caller.
 */
package com.cyvotor.android.issue_tracking

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.web.FragmentContainerActivity

class ProjectsContainerActivity : FragmentContainerActivity() {
    override fun getFragment(): Fragment = ProjectsFragment()

    override fun getResourceLayout(): Int? = null

    override fun getFragmentArguments(): Bundle = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowToolBar(true)
    }

    override fun onRetrievedOnSavedInstance(onSavedInstance: Bundle?) {

    }

    override fun getPresenter(): BasePresenter? = null

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }
}
