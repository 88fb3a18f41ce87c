/*
 * Opens MyActivityFragment inside the shared fragment container, with the toolbar shown. It
 * supplies an empty argument bundle, no presenter and no layout resource, and it does nothing with
 * restored saved state.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.web.FragmentContainerActivity

open class MyActivitiesContainerActivity : FragmentContainerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setShowToolBar(true)
    }

    override fun getFragment(): Fragment = MyActivityFragment()

    /**
     * Builds a fresh empty Bundle on each call, so the fragment receives no arguments.
     */
    override fun getFragmentArguments(): Bundle {
            val bundle = Bundle();
            return bundle;
        }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED);
    }

    override fun getPresenter(): BasePresenter? = null

    override fun getResourceLayout(): Int? = null

    override fun onRetrievedOnSavedInstance(onSavedInstance: Bundle?) {

    }
}
