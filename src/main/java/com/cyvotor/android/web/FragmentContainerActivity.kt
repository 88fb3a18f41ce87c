package com.cyvotor.android.web

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.issue_tracking.ProjectsFragment
import com.cyvotor.android.library.R

abstract class FragmentContainerActivity : BaseActivity() {
    private var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        // set main container view layout
        val resourceLayout: Int? = getResourceLayout()
        // A custom layout must also contain R.id.fragment, the container the fragment is placed
        // into.
        setContentView(resourceLayout ?: R.layout.fragment_container)
        // we show in fragment this way, this is only for this activity
        setShowToolBar(false)

        // on orientation change, restore from the saved bundle
        val extra = savedInstanceState ?: intent.extras
        // Saved state wins over intent extras, so after recreation the intent is not reread.
        onRetrievedOnSavedInstance(extra)

        // show fragment
        if (savedInstanceState != null) {
            fragment = supportFragmentManager.findFragmentById(R.id.fragment)
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            // getFragment must return non-null here; null throws.
            fragment = getFragment()
            transaction.replace(R.id.fragment, fragment!!)
            transaction.addToBackStack(null)
            // add an argument bundle to fragment
            fragment!!.arguments = getFragmentArguments()
            transaction.commit()
        }
    }

    abstract fun getResourceLayout(): Int?

    abstract fun getFragment(): Fragment?

    abstract fun onRetrievedOnSavedInstance(onSavedInstance: Bundle?)

    abstract fun getFragmentArguments(): Bundle?

    override fun recreate() {
        Logger.i(TAG, "recreate")
        super.recreate()
    }

    override fun onDestroy() {
        Logger.i(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Stays false for other fragment types, so Back then closes the activity. super is never
        // called, so Back never pops the back stack entry.
        var wasHandled: Boolean = false

        if (fragment is WebViewFragment) {
            wasHandled = (fragment as WebViewFragment).onBackPressed()
        }
        if (fragment is LightWebViewFragment) {
            wasHandled = (fragment as LightWebViewFragment).onBackPressed()
        }
        if (fragment is ProjectsFragment) {
            wasHandled = (fragment as ProjectsFragment).onBackPressed()
        }

        if (!wasHandled) finish() // close activity
    }

    companion object {
        private val TAG: String = "FragmentContainerActivity"
    }
}
