/*
 * Shows a vertical list of FooterPageBean items that come from AdditionalSettingsPresenter. The
 * activity builds the list view and its adapter, then starts the presenter, which hands the items
 * back through setContent for the adapter to display.
 */
package com.cyvotor.android.profile

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.FooterPageBean
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.AdditionalSettingsAdapter
import com.cyvotor.android.profile.presenter.AdditionalSettingsPresenter
import com.cyvotor.android.profile.view.AdditionalSettingsView

class AdditionalSettingsActivity : BaseActivity(), AdditionalSettingsView {

    var mPresenter: AdditionalSettingsPresenter = AdditionalSettingsPresenter(this)
    var mAdapter: AdditionalSettingsAdapter = AdditionalSettingsAdapter(this)

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.additional_settings_list_view)
        recyclerView = findViewById(R.id.list)
        recyclerView.adapter = mAdapter
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager;
        // This runs after the adapter and layout manager are attached, so any content the
        // presenter pushes through setContent reaches a list that is already on screen.
        mPresenter.onCreate(savedInstanceState)
    }
    
    override fun getPresenter(): BasePresenter = mPresenter

    /**
     * Passes the presenter's items to the adapter unchanged.
     */
    override fun setContent(content: ArrayList<FooterPageBean>) {
        mAdapter.setContent(content);
    }
}
