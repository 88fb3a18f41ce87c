/*
 * A base fragment that inflates a LinearLayout shell, keeps its android.R.id.empty view for
 * toggling, and appends the subclass view from onCreateChildView as the last child.
 */
package com.cyvotor.android.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.cyvotor.android.library.R

abstract class FullScreenFragment : Fragment() {
    var emptyView: RelativeLayout? = null

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast needs full_screen_fragment's root to be a LinearLayout. attachToRoot is false
        // because the framework attaches the returned view.
        val view: LinearLayout = layoutInflater.inflate(R.layout.full_screen_fragment, container,false) as LinearLayout
        emptyView = view.findViewById(android.R.id.empty)

        val childView: View = onCreateChildView(layoutInflater, container, savedInstanceState)
        view.addView(childView)

        return view
    }

    abstract fun onCreateChildView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    fun setShowEmptyView(show: Boolean) {
        // Does nothing before onCreateView has run, or when the layout has no empty view.
        emptyView?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
