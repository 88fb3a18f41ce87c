/*
 * Shows AnnouncementsFragment inside the shared fragment container with the toolbar visible. It
 * uses no presenter, no custom layout and an empty argument bundle.
 */
package com.cyvotor.android.announcements

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.web.FragmentContainerActivity

open class AnnouncementsContainerActivity : FragmentContainerActivity() {

    override fun onRetrievedOnSavedInstance(onSavedInstance: Bundle?) { }

    override fun getPresenter(): BasePresenter? = null

    override fun getResourceLayout(): Int? =  null

    override fun getFragment(): Fragment = AnnouncementsFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowToolBar(true)
    }

    override fun getFragmentArguments(): Bundle = Bundle()

    override fun onBackPressed() {
        super.onBackPressed()
        // The calling activity receives RESULT_CANCELED when the user backs out.
        setResult(Activity.RESULT_CANCELED)
    }
}
