/*
 * Builds the "More" drawer screen: it sets the header text and theme colour, loads topics and
 * content categories from the API, then fills the view's sectioned adapter with fixed and list
 * sections. onCreate prepares the header, and loadContent starts a network load whose results
 * collect into two lists. Those lists go to onDoneLoadingTopicsAndCategories, which appends every
 * section in a fixed order and refreshes once. Row clicks switch fragments through HomeActivity or
 * open the message center, so the view's fragmentActivity must be a HomeActivity or those casts
 * throw. Sections are appended, not replaced, so each completed load adds a further full set.
 */
package com.cyvotor.android.more.presenter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.cyvotor.android.announcements.AnnouncementsFragment
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.CatogoriesListBean
import com.cyvotor.android.api.model.ContentCategory
import com.cyvotor.android.api.model.Topic
import com.cyvotor.android.api.model.TopicsListBean
import com.cyvotor.android.events.SwitchToFragmentEvent
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.issue_tracking.ProjectsFragment
import com.cyvotor.android.library.R
import com.cyvotor.android.messaging_center.MessageCenterActivity
import com.cyvotor.android.more.MoreDrawerView
import com.cyvotor.android.more.MoreDrawerView.MoreStaticItemType
import com.cyvotor.android.more.view.MoreView
import com.cyvotor.android.profile.MyActivityFragment
import com.cyvotor.android.topicsCategories.TopicsCategoriesActivitiesFragment
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import rx.Observable

class MorePresenter (val mView: MoreView) {

    fun onCreate() {
        val title: String = mView.fragmentActivity.getString(R.string.title_more)
        mView.setTextTitle(title)
        // Color.parseColor throws IllegalArgumentException if the stored theme colour string is
        // not a colour format it accepts.
        mView.setTextColor(Color.parseColor(MyPreferences.getThemeColor()))
    }

    fun loadContent() {
        loadTopicsAndCategories()
    }


    fun loadTopicsAndCategories() {
        //get all the topics first, then the categories.
        val topicsObs = QualeVioApi.run { QualeVioApi.getEndpoints().getTopics(0, 100) }
        // run only evaluates the block with QualeVioApi as receiver, so each value is simply the
        // observable the endpoint returns.
        val categoriesObs = QualeVioApi.run { QualeVioApi.getEndpoints().getContentCategories(100) }
        // Both lists hold Topic; categories are converted so one section type can render either.
        // The subscribe lambdas capture them and fill them as responses arrive.
        val allTopics = ArrayList<Topic>()
        val allCategories = ArrayList<Topic>()

        // concat subscribes to categoriesObs only after topicsObs completes, so every topics
        // response arrives before any categories response. An error in either stops the stream;
        // the handler prints it and adds the sections with whatever was loaded.
        Observable.concat(topicsObs, categoriesObs).subscribe({ response ->
            val apiResponse = response as ApiResponse<*>

            // The response type is chosen by the runtime class of data, so a response whose data
            // is neither bean adds nothing.
            if (apiResponse.data is TopicsListBean) {
                if ((apiResponse.data as TopicsListBean).topics != null) {
                    val topics = (apiResponse.data as TopicsListBean).topics
                            // A null topics list is skipped above and leaves allTopics unchanged.
                            allTopics.addAll(topics!!)
                }
            }

            // Only a categories response triggers the build, so if no response carries a
            // CatogoriesListBean and the stream completes without error, no sections are added.
            if (apiResponse.data is CatogoriesListBean) {
                if ((apiResponse.data as CatogoriesListBean).contentCategories != null) {
                    allCategories.addAll(convertCategoriesToTopics((apiResponse.data as CatogoriesListBean).contentCategories!!))
                }

                //all acts are done.  update our main list.
                onDoneLoadingTopicsAndCategories(allTopics, allCategories)
            }

        }) { throwable ->
            throwable.printStackTrace()
            // Partial results are shown here: if topics fail, both lists are empty; if categories
            // fail, topics are kept and categories stay empty.
            onDoneLoadingTopicsAndCategories(allTopics, allCategories)
        }
    }

    /**
     * Opens the announcements fragment, sets the stored new-announcements count to 0, then redraws
     * the adapter rows after that reset.
     */
    private fun onAnnouncementsClick() {
        val announcementsFragment = AnnouncementsFragment()
        (mView.fragmentActivity as HomeActivity).onSwitchToFragmentEvent(SwitchToFragmentEvent(announcementsFragment))
        MyPreferences.saveNewAnnouncements(0)
        if (mView.getSectionsAdapter() !== null) {
            (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter).notifyDataSetChanged()
        }
    }

    private fun onMyActivityClick() {
        val myActivityFragment = MyActivityFragment()
        (mView.fragmentActivity as HomeActivity).onSwitchToFragmentEvent(SwitchToFragmentEvent(myActivityFragment))
    }

    private fun onIssueTrackingClick() {
        val testprojectsFragment = ProjectsFragment()
        (mView.fragmentActivity as HomeActivity).onSwitchToFragmentEvent(SwitchToFragmentEvent(testprojectsFragment))
    }


    /**
     * Keeps the input order and copies id and name from each category with isCategory set to true.
     * A null element gives a Topic with null id and name, because of the safe calls.
     */
    private fun convertCategoriesToTopics(categories: ArrayList<ContentCategory>): List<Topic> {
        val topics = ArrayList<Topic>()
        for (category in categories) {
            val topic = Topic()
            topic.id = category?.id
            topic.name = category?.let { it.name }
            topic.isCategory = true
            topics.add(topic)
        }
        return topics
    }

    private fun onContactModPress() {
        // An explicit intent for MessageCenterActivity, started from the view's activity.
        val messaging_intent = Intent(mView.fragmentActivity, MessageCenterActivity::class.java)
        mView.fragmentActivity.startActivity(messaging_intent)
    }

    /**
     * The bundle keys id, isCategory and name are the arguments that
     * TopicsCategoriesActivitiesFragment receives, and isCategory tells a category row from a
     * topic row. Like the announcements row, this also resets the new-announcements count to 0.
     */
    fun onTopicClicked(topic: Topic) {
        //create bundle
        val bundle = Bundle()
        bundle.putString("id", topic.id)
        bundle.putBoolean("isCategory", topic.isCategory)
        bundle.putString("name", topic.name)

        //goto topic
        val fragment = TopicsCategoriesActivitiesFragment()
        fragment.arguments = bundle
        (mView.fragmentActivity as HomeActivity).onSwitchToFragmentEvent(SwitchToFragmentEvent(fragment))

        //clears the new announcements count.
        MyPreferences.saveNewAnnouncements(0)
    }

    /**
     * Each block re-checks the adapter, so a null adapter skips every section. For example, with
     * issue tracking off and topics on, five sections are added: Announcements, My Activity,
     * Categories, Topics and contact.
     */
    fun onDoneLoadingTopicsAndCategories(topics: ArrayList<Topic>, categories: ArrayList<Topic>) {

        if (mView.getSectionsAdapter() !== null) {
            //Sections order: Announcements, My Activity, IssueTracking, Categories, Topics, Contact Moderator
            (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter?)?.addSection(MoreDrawerView.StaticSection(
                    MyPreferences.getAnnouncementsLabel(),
                    arrayListOf(MoreDrawerView.StaticSectionHolder(MyPreferences.getAnnouncementsLabel(),
                            R.drawable.icon_menu_announcements,
                            View.OnClickListener {
                                onAnnouncementsClick()
                            },
                            MoreStaticItemType.ANNOUNCEMENT
                    )),
                    this))
        }

        if (mView.getSectionsAdapter() !== null) {
            (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter?)?.addSection(MoreDrawerView.StaticSection(
                    mView.fragmentActivity.getString(R.string.my_activity),
                    arrayListOf(MoreDrawerView.StaticSectionHolder(mView.fragmentActivity.getString(R.string.my_activity),
                            R.drawable.icon_menu_activity,
                            View.OnClickListener {
                                onMyActivityClick()
                            },
                            MoreStaticItemType.ACTIVITY
                    )),
                    this))
        }

        // The issue tracking section exists only when the preference enables it, and its row label
        // falls back to the string resource when no custom label is stored.
        if (MyPreferences.isIssueTrackingEnabled()) {
            if (mView.getSectionsAdapter() !== null) {
                (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter?)?.addSection(MoreDrawerView.StaticSection(
                        mView.fragmentActivity.getString(R.string.issue_tracking_title),
                        arrayListOf(MoreDrawerView.StaticSectionHolder(MyPreferences.getTestProjectsLabel() ?:mView.fragmentActivity.getString(R.string.issue_tracking_title),
                                R.drawable.icon_menu_test_projects,
                                View.OnClickListener {
                                    onIssueTrackingClick()
                                },
                                MoreStaticItemType.ISSUE_TRACKING
                        )),
                        this))
            }
        }

        // The categories section is always added, even with an empty list, and uses the literal
        // "Categories" when no label is stored.
        if (mView.getSectionsAdapter() !== null) {
            (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter?)?.addSection(MoreDrawerView.DynamicSection(
                    MyPreferences.getCategoriesLabel() ?: "Categories",
                    categories,
                    this))
        }

        // The topics section is added only when topics are enabled, so topics loaded while the
        // flag is off are not shown.
        if (MyPreferences.isTopicEnabled()) {
            if (mView.getSectionsAdapter() !== null) {
                (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter?)?.addSection(MoreDrawerView.DynamicSection(
                        MyPreferences.getTopicsLabel() ?: "Topics",
                        topics,
                        this))
            }
        }

        // The contact row reuses the my_activity title and activity icon; only its CONTACT type
        // and click handler differ from the My Activity section.
        if (mView.getSectionsAdapter() !== null) {
            (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter?)?.addSection(MoreDrawerView.StaticSection(
                    mView.fragmentActivity.getString(R.string.my_activity),
                    arrayListOf(MoreDrawerView.StaticSectionHolder(mView.fragmentActivity.getString(R.string.my_activity),
                            R.drawable.icon_menu_activity,
                            View.OnClickListener {
                                onContactModPress()
                            },
                            MoreStaticItemType.CONTACT
                    )),
                    this))
        }

        // A single refresh after all the addSection calls redraws the whole list at once.
        if (mView.getSectionsAdapter() !== null) {
            (mView.getSectionsAdapter() as SectionedRecyclerViewAdapter?)?.notifyDataSetChanged()
        }
    }
}
