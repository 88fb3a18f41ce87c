/*
 * Fragment base class whose bindView and onDestroy add no behaviour.
 */
package com.cyvotor.android.base.fragment

import android.view.View

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    fun bindView(view: View) {

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
