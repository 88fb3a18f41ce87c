/*
 * Shows one project's details and its ticket tabs, while ProjectDetailsPresenter does the loading
 * and calls back through the ProjectDetailsView methods here. onCreate binds every view and sets
 * up both adapters and the click handlers. Only then does it pass the intent extras to the
 * presenter, because the callbacks read these lateinit fields. Results from screens it opens come
 * back in onActivityResult.
 */
package com.cyvotor.android.issue_tracking

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.api.model.DescriptionBlock
import com.cyvotor.android.api.model.IssueItem
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.issue_tracking.adapter.IssuesTypesAdapter
import com.cyvotor.android.issue_tracking.presenter.IssuesAdapterPresenter
import com.cyvotor.android.issue_tracking.presenter.ProjectDetailsPresenter
import com.cyvotor.android.issue_tracking.view.ProjectDetailsView
import com.cyvotor.android.library.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.ArrayList

/**
 * A test project: cover, title and description, then its tickets in two tabs (all / mine). Reached
 * with the "projectId" extra and, from lists, the "project" JSON.
 */
class ProjectDetailsActivity : BaseActivity(), ProjectDetailsView {

    lateinit var coverImageView: ImageView
    lateinit var titleTextView: TextView
    lateinit var descriptionTextView: TextView
    lateinit var descriptionBlockList: RecyclerView
    lateinit var addIssueButton: Button
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager2
    lateinit var progressBar: ProgressBar
    lateinit var descriptionBlocksAdapter: DescriptionBlocksAdapter
    /**
     * Overrides a ProjectDetailsView property, so the presenter reaches the same adapter that
     * backs the pager.
     */
    override lateinit var issuesTypesAdapter: IssuesTypesAdapter
    /**
     * Stays null until the first initializeTabs call.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null

    private val mPresenter = ProjectDetailsPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_details)
        coverImageView = findViewById(R.id.coverImageView)
        titleTextView = findViewById(R.id.titleTextView)
        descriptionTextView = findViewById(R.id.descriptionTextView)
        descriptionBlockList = findViewById(R.id.descriptionBlockList)
        addIssueButton = findViewById(R.id.addIssueButton)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title goes into titleTextView through setTitle, so the action bar shows only the up
        // arrow.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        issuesTypesAdapter = IssuesTypesAdapter(this, this)
        viewPager.adapter = issuesTypesAdapter
        // The adapter's callback reloads the project details through the presenter.
        descriptionBlocksAdapter = DescriptionBlocksAdapter(this, null) { mPresenter.loadProjectDetails() }
        descriptionBlockList.adapter = descriptionBlocksAdapter

        findViewById<View>(R.id.searchButton).setOnClickListener { mPresenter.onSearchClicked() }
        addIssueButton.setOnClickListener { mPresenter.onAddClick() }

        // The extras always hold the project, also after a recreation.
        mPresenter.onCreate(intent.extras)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A posted ticket (PostIssueActivity) or a changed one (IssueDetailsActivity, started by
        // the tabs' rows on this activity) reloads both tabs.
        if (requestCode == ProjectDetailsPresenter.PROJECT_CODE || requestCode == IssuesAdapterPresenter.ISSUES_CODE) {
            mPresenter.loadIssuesTypes(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the description block adapter once the activity is destroyed; onCreate assigned
        // it.
        descriptionBlocksAdapter.onStop()
    }

    /**
     * No BasePresenter: ProjectDetailsPresenter stands alone.
     */
    override fun getPresenter(): BasePresenter? = null

    /**
     * Lets the presenter use this screen as its Activity.
     */
    override val activity: Activity get() = this

    override fun setCoverImage(url: String) {
        // The cover is made visible only here, once a cover URL arrives.
        coverImageView.visibility = View.VISIBLE
        FCApp.imageHelper.loadRedirectedImage(url, coverImageView)
    }

    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    /**
     * The tab titles are the types of the adapter's content ("All tickets", "My tickets").
     */
    override fun initializeTabs() {
        // The null check keeps repeated calls from building and attaching a second mediator to the
        // same tab layout and pager.
        if (tabLayoutMediator == null) {
            // A null type leaves the tab without text.
            tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.text = issuesTypesAdapter.getContent()[position].type?.toString()
            }
            tabLayoutMediator?.attach()
        }
    }

    /**
     * The tabs' IssuesFragments load and show the tickets themselves.
     */
    override fun setIssues(issues: List<IssueItem>) {
    }

    override fun setShowProgress(show: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no space.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setEnablePostIssue(enabled: Boolean) {
        addIssueButton.isEnabled = enabled
        // A disabled button is drawn at half opacity, so it looks inactive as well as ignoring
        // taps.
        addIssueButton.alpha = if (enabled) 1f else 0.5f
    }

    override fun setDescriptionBlocks(descriptionBlocks: ArrayList<DescriptionBlock>) {
        // The block list becomes visible only once blocks arrive.
        descriptionBlockList.visibility = View.VISIBLE
        descriptionBlocksAdapter.setData(descriptionBlocks)
    }

    override fun setDescription(description: String) {
        // Html.fromHtml renders the description's HTML tags as styled text.
        descriptionTextView.text = Html.fromHtml(description)
    }

    override fun setShowDescriptionText(show: Boolean) {
        descriptionTextView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * This screen ignores the banner arrow callback.
     */
    override fun setBannerArrowImageRotation(rotation: Float) {
    }

    /**
     * This screen ignores the no-projects callback.
     */
    override fun setShowNoProjectsView(show: Boolean) {
    }
}
