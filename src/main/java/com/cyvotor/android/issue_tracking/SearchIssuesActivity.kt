/*
 * Lets the user search issues. Pressing the keyboard's search action sends the typed text to
 * SearchIssuesPresenter, which updates the screen through setIssues, clearIssues and
 * setShowProgressBar and reads the "my tickets" switch through isMyTicketsEnabled. onCreate binds
 * every view and the adapter before calling the presenter's onCreate. The switch is set from
 * MyPreferences only after that call.
 */
package com.cyvotor.android.issue_tracking

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.issue_tracking.adapter.IssuesAdapter
import com.cyvotor.android.issue_tracking.presenter.SearchIssuesPresenter
import com.cyvotor.android.issue_tracking.view.SearchIssuesView
import com.cyvotor.android.library.R

class SearchIssuesActivity : BaseActivity(), SearchIssuesView {
    override fun isMyTicketsEnabled(): Boolean {
        // Reads the switch's live state on each call; calling it before onCreate fails because the
        // switch is lateinit.
        return myTicketsSwitch.isChecked
    }

    lateinit var list: RecyclerView
    lateinit var mToolbar: Toolbar
    /**
     * Created with the activity, before setContentView, so the presenter's view calls are only
     * valid from onCreate on.
     */
    private val mPresenter = SearchIssuesPresenter(this)
    lateinit var searchEditText: EditText
    lateinit var progressBar: ProgressBar
    lateinit var issuesAdapter: IssuesAdapter
    lateinit var myTicketsSwitch: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seach_issues)

        searchEditText = findViewById(R.id.search_edit_text)
        list = findViewById(R.id.list)
        progressBar = findViewById(R.id.progressBar)
        mToolbar = findViewById(R.id.toolbar)
        myTicketsSwitch = findViewById(R.id.myTicketsSwitch)
        issuesAdapter = IssuesAdapter(this)
        list.adapter = issuesAdapter

        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action triggers a query; for example, a "done" or "next" action
                // returns false and gets the system's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mPresenter.onSearchPressed(getSearchText())
                    return true; // consume.

                }
                return false;
            }

        })

        setSupportActionBar(mToolbar)
        // If the presenter reads isMyTicketsEnabled during this call, it sees the layout's default
        // switch state, because the stored preference is applied on the next line.
        mPresenter.onCreate(savedInstanceState)
        myTicketsSwitch.isChecked = MyPreferences.getMyIssuesTabSelected()

    }

    override fun getPresenter(): BasePresenter {
        // Hands the presenter to the BaseActivity superclass.
        return mPresenter
    }

    override fun getSearchText(): String {

        // Returned as typed, without trimming, so empty or whitespace-only queries reach the
        // presenter unchanged.
        return searchEditText.text.toString()
    }

    override fun setIssues(issues: List<IssueItem>) {
        issuesAdapter.setData(issues)
    }

    override fun setShowProgressBar(show: Boolean) {
        // Presenter callbacks that arrive after the activity is destroyed leave the progress bar
        // alone.
        if (!isDestroyed)
            if (show) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
    }

    override fun clearIssues() {
        // Empties the adapter's content; the list shows nothing until setIssues supplies new data.
        issuesAdapter.clearContent()
    }

}
