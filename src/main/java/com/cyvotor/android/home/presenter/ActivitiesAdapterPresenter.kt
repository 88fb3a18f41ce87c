/*
 * Binds the home feed's RecyclerView on behalf of its adapter. Position 0 is always a featured
 * carousel, and position n shows mView.content[n-1]. Other rows are moderated activities, member
 * forum activities, issue-tracking projects or quick polls. Each non-poll row gets an image or
 * text-only layout depending on its cover. A quick poll shows either answer inputs or Highcharts
 * results. Submitted answers go out as JSON through QualeVioApi, and the returned poll replaces
 * the stored one before the adapter refreshes. Event handlers patch counts and geo lock state on
 * holders already bound, often through the activity object each holder keeps.
 */
package com.cyvotor.android.home.presenter

import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.addTextChangedListener
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.activity.MemberForumActivity
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ActivityType
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.api.model.ProfileAnswersBean
import com.cyvotor.android.api.model.ProjectModel
import com.cyvotor.android.api.model.QuickPoll
import com.cyvotor.android.events.CommentPostedEvent
import com.cyvotor.android.events.DeletedCommentEvent
import com.cyvotor.android.events.GeoUnlockEvent
import com.cyvotor.android.events.NewLikeEvent
import com.cyvotor.android.events.NewUserPostEvent
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.home.adapter.ActivitiesAdapter
import com.cyvotor.android.home.adapter.FeaturedAdapter
import com.cyvotor.android.home.view.ActivitiesAdapterView
import com.cyvotor.android.issue_tracking.ProjectDetailsActivity
import com.cyvotor.android.issue_tracking.adapter.ProjectsAdapter
import com.cyvotor.android.multiprompt.MultiPromptActivity
import com.cyvotor.android.library.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.highsoft.highcharts.common.HIColor
import com.highsoft.highcharts.common.hichartsclasses.HIChart
import com.highsoft.highcharts.common.hichartsclasses.HIColumn
import com.highsoft.highcharts.common.hichartsclasses.HICredits
import com.highsoft.highcharts.common.hichartsclasses.HIExporting
import com.highsoft.highcharts.common.hichartsclasses.HILegend
import com.highsoft.highcharts.common.hichartsclasses.HINavigation
import com.highsoft.highcharts.common.hichartsclasses.HIOptions
import com.highsoft.highcharts.common.hichartsclasses.HIPie
import com.highsoft.highcharts.common.hichartsclasses.HIPlotOptions
import com.highsoft.highcharts.common.hichartsclasses.HISeries
import com.highsoft.highcharts.common.hichartsclasses.HITitle
import com.highsoft.highcharts.common.hichartsclasses.HITooltip
import com.highsoft.highcharts.common.hichartsclasses.HIXAxis
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

/**
 * Holds no list of its own: every read goes through mView.content, mView.featuredContent,
 * mView.adapter and mView.activity. getItemViewType reads mView.content with !!, so any position
 * above 0 needs the content list to be set first.
 */
class ActivitiesAdapterPresenter(var mView: ActivitiesAdapterView) {

    val TAG: String = "ContentAdapterPresenter"
    /**
     * Last answer tapped in any single-choice poll, shared by every poll card this presenter
     * binds. Radio button listeners write it, the text listener updates it, and each poll's submit
     * button reads it. Because it is shared, the submit button checks its questionId against its
     * own poll before sending.
     */
    private var quickPollAnswer: ProfileAnswersBean? = null
    /**
     * Created on the first bind of position 0 and reused afterwards. Setting it back to null makes
     * the next header bind build a fresh one from mView.featuredContent.
     */
    private var featuredAdapter: FeaturedAdapter? = null

    fun getQuickPollAnswer(): ProfileAnswersBean? {
        return quickPollAnswer
    }

    /**
     * Lets the adapter clear or seed the selection. A value whose questionId differs from a poll's
     * question id is ignored by that poll's submit button.
     */
    fun setQuickPollAnswer(quickPollAnswer: ProfileAnswersBean?) {
        this.quickPollAnswer = quickPollAnswer
    }

    fun getFeaturedAdapter(): FeaturedAdapter? {
        return featuredAdapter
    }

    /**
     * Replacing the adapter takes effect at the next bind of position 0, where it is assigned to
     * the carousel.
     */
    fun setFeaturedAdapter(featuredAdapter: FeaturedAdapter?) {
        this.featuredAdapter = featuredAdapter
    }

    /**
     * Opens the screen for one moderated content item. The id always goes with isModContent set to
     * true. The nullable flags are compared with == true, so null acts like false. The randomSteps
     * extra is put only when the flag is true, so otherwise the intent carries no such key.
     */
    private fun onActivityClicked(contentId: String?, isMultiPrompt: Boolean? = false, randomSteps: Boolean? = false) {
        Log.i(TAG, "onActivityClicked: contentId: $contentId isMultiPrompt: $isMultiPrompt")
        var c: Class<*> = ActivityDetailActivity::class.java
        // A multi-prompt item opens MultiPromptActivity until its id is in the stored list of
        // completed multi-prompts; a null list means none is completed yet. Once completed it
        // opens the detail screen.
        if (isMultiPrompt == true) {
            val listOfMultiPrompts = MyPreferences.getListOfMultiPrompts()
            if (listOfMultiPrompts?.contains(contentId) != true) {
                c = MultiPromptActivity::class.java
            }
        }
        val intent = Intent(mView.activity, c)
        intent.putExtra("contentId", contentId)
        // onCommentsClicked targets the same detail screen but sets this flag to false.
        intent.putExtra("isModContent", true)
        if (randomSteps == true) {
            intent.putExtra("randomSteps", true)
        }
        mView.activity.startActivity(intent)
    }

    /**
     * Opens the forum screen for a member forum activity, passing the activity id as contentId.
     */
    private fun onMemberForumClicked(contentId: String) {
        val intent = Intent(mView.activity, MemberForumActivity::class.java)
        intent.putExtra("contentId", contentId)
        mView.activity.startActivity(intent)
    }

    /**
     * Does the same as onMemberForumClicked, except when MyPreferences marks the user as
     * read-only.
     */
    private fun onPostClicked(activityId: String) {
        // In read-only mode a long toast is shown and no screen is opened.
        if (MyPreferences.readOnly) {
            Toast.makeText(
                mView.activity, mView.activity.getString(R.string.no_posting_only_read), Toast.LENGTH_LONG
            ).show()
            return
        }
        val intent = Intent(mView.activity, MemberForumActivity::class.java)
        intent.putExtra("contentId", activityId)
        mView.activity.startActivity(intent)
    }

    /**
     * Used by the comment count on moderated cards; the numeric content id is passed as a string.
     */
    private fun onCommentsClicked(content: Content) {
        val intent = Intent(mView.activity, ActivityDetailActivity::class.java)
        intent.putExtra("contentId", content.id.toString())
        intent.putExtra("isModContent", false)
        mView.activity.startActivity(intent)
    }

    /**
     * When enabled, puts a lock or unlocked icon left of the subtitle. A locked item gets the
     * locked message as its subtitle. An unlocked item gets its description: the first content's
     * category name for MOD activities, the activity description otherwise. When disabled, the
     * drawable is null, so any icon is cleared and the subtitle text is left as it was.
     */
    private fun setShowGeoLockedContent(
        enabled: Boolean,
        isLocked: Boolean,
        viewHolder: ActivitiesAdapter.ActivityViewHolder
    ) {
        val drawable = if (enabled) {
            ContextCompat.getDrawable(
                mView.activity, if (isLocked) { R.drawable.group_4 } else { R.drawable.unlocked_sm }
            )
        } else {
            null
        }
        if (enabled) {
            if (isLocked) {
                viewHolder.subTitleTextView.text = mView.activity.getString(R.string.activity_item_locked_content)
            } else {
                val description: String? = if (viewHolder.activity?.type == ActivityType.MOD) {
                    // Assumes a MOD activity has at least one content item.
                    viewHolder.activity?.contents!![0].category?.name
                } else {
                    viewHolder.activity?.description
                }
                viewHolder.subTitleTextView.text = HtmlHelper.fromHtml(description)
            }
        }
        viewHolder.subTitleTextView.compoundDrawablePadding =
            mView.activity.resources.getDimension(R.dimen.activity_item_icon_padding).toInt()
        // Null for the top, right and bottom slots keeps only a left icon; a null left drawable
        // removes it.
        viewHolder.subTitleTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    /**
     * A null cover shows the bundled discussion image; any other value is loaded through the app's
     * image helper.
     */
    private fun loadActivityCoverImage(widgetCover: String?, coverImageView: ImageView) {
        val layoutParams = coverImageView.layoutParams
        if (widgetCover == null) {
            coverImageView.setImageResource(R.drawable.discussion_image)
        } else {
            FCApp.getImageHelper().loadRedirectedImage(widgetCover, coverImageView)
        }
        // Assigning the layout params read before loading requests a fresh layout pass for the
        // image view after its image changes.
        coverImageView.layoutParams = layoutParams
    }

    /**
     * Returns a layout resource id, which onCreateViewHolder then inflates directly. Position 0 is
     * always the carousel, and other positions are shifted by one: position 3 reads content[2].
     * Checks run in this order: USER type, quick poll, issue tracking, then everything else. Every
     * row that is not a poll picks between the image layout and the text-only layout by whether a
     * cover exists.
     */
    fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return R.layout.featured_carousel
        }
        val pos = position - 1
        return if (mView.content!![pos].type == ActivityType.USER) {
            if (mView.content!![pos].widgetCover != null) {
                R.layout.activity_list_mod_item
            } else {
                R.layout.activity_list_mod_item_text_only
            }
        } else if (mView.content!![pos].isQuickPoll) {
            R.layout.quick_poll
        } else if (mView.content!![pos].isIssueTracking) {
            if (mView.content?.get(pos)?.widgetCover != null) {
                R.layout.activity_list_mod_item
            } else {
                R.layout.activity_list_mod_item_text_only
            }
        } else {
            // For the remaining activities the cover comes from the first nested content. A null
            // contents list gives the text-only layout.
            if (mView.content?.get(pos)?.contents?.get(0)?.widgetCover != null) {
                R.layout.activity_list_mod_item
            } else {
                R.layout.activity_list_mod_item_text_only
            }
        }
    }

    /**
     * The view type is the layout id itself, so inflation needs no lookup. Both moderated layouts
     * share ModActivityViewHolder, which receives this presenter so it can call back into it. Any
     * id not matched here falls through to UserActivityViewHolder.
     */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Logger.i(
            TAG,
            "onCreateViewHolder viewType Header: (" + (viewType == R.layout.featured_carousel) + ") viewType card: (" + (viewType == R.layout.activity_list_user_item) + ")"
        )
        // Inflating against the parent without attaching gives the root view layout params from
        // the RecyclerView, which attaches the view itself.
        val view = LayoutInflater.from(mView.activity).inflate(viewType, parent, false)
        val holder: RecyclerView.ViewHolder
        if (viewType == R.layout.featured_carousel) {
            holder = ActivitiesAdapter.FeaturedViewHolder(view)
        } else if (viewType == R.layout.activity_list_mod_item || viewType == R.layout.activity_list_mod_item_text_only) {
            holder = ActivitiesAdapter.ModActivityViewHolder(
                view, this, mView.activity
            )
        } else if (viewType == R.layout.quick_poll) {
            holder = ActivitiesAdapter.QuickPollViewHolder(view, mView.activity)
        } else if (viewType == R.layout.project_list_item) {
            holder = ProjectsAdapter.ViewHolder(view, mView.activity)
        } else {
            holder = ActivitiesAdapter.UserActivityViewHolder(
                view, mView.activity, this
            )
        }
        return holder
    }

    /**
     * Sends the project id and the whole model, serialized by Gson to a JSON string, so the
     * details screen can show it without another lookup.
     */
    fun goToProject(project: ProjectModel) {
        val intent = Intent(mView.activity, ProjectDetailsActivity::class.java)
        intent.putExtra("projectId", project.projectId)
        val gson = GsonBuilder().create()
        intent.putExtra("project", gson.toJson(project))
        mView.activity.startActivity(intent)
    }

    /**
     * Draws results for an answered multiple-choice poll. It runs on the UI thread because the
     * submit callback also calls it. The holder's previous bar chart is destroyed first, and the
     * answer list and submit button are hidden. The legend, credits, navigation, exporting and
     * title are switched off, leaving a single column series.
     */
    fun showBarChart(viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll) {
        mView.activity.runOnUiThread {
            viewHolder.barHighChart?.destroy()
            viewHolder.list.visibility = View.GONE
            viewHolder.button.visibility = View.GONE
            viewHolder.barHighChart?.visibility = View.VISIBLE
            viewHolder.barHighChart?.requestFocus()

            val options = HIOptions()
            val chart = HIChart()
            chart.type = "column"
            options.chart = chart

            val xaxis = HIXAxis()
            xaxis.type = "category"
            options.xAxis = arrayListOf(xaxis)

            val yaxis = HIYAxis()
            yaxis.title = HITitle()
            yaxis.title.text = mView.activity.getString(R.string.quick_poll_number_responses)
            options.yAxis = arrayListOf(yaxis)

            val legend = HILegend()
            legend.enabled = false
            options.legend = legend

            val plotOptions = HIPlotOptions()
            plotOptions.series = HISeries()
            options.plotOptions = plotOptions

            val credits = HICredits()
            credits.enabled = false
            options.credits = credits

            val navigation = HINavigation()
            navigation.enabled = false
            options.navigation = navigation

            val exporting = HIExporting()
            exporting.enabled = false
            options.exporting = exporting

            val chartTitle = HITitle()
            chartTitle.text = ""
            options.title = chartTitle

            val column = HIColumn()
            column.name = mView.activity.getString(R.string.selected)
            // colorByPoint gives each column its own color instead of one series color.
            column.colorByPoint = true

            val columnData = ArrayList<HashMap<String, Any>>()
            // Only answers with a positive count and a message become columns. For example,
            // results A=3, B=0 and C=2 produce two columns, A at 3 and C at 2. A null result list
            // gives an empty chart.
            quickPoll.result?.forEach { result ->
                if (result.count > 0 && result.answerMessage != null) {
                    val map = HashMap<String, Any>()
                    map["name"] = result.answerMessage!!
                    map["y"] = result.count
                    // Each point is a map with name, y and drilldown keys, passed to the column as
                    // raw data.
                    map["drilldown"] = result.answerMessage!!
                    columnData.add(map)
                }
            }

            val tooltip = HITooltip()
            tooltip.headerFormat = ""
            // The tooltip shows the answer and its raw count, for example "A: <b>3</b>".
            tooltip.pointFormat = "{point.name}: <b>{point.y}</b><br/>"
            options.tooltip = tooltip
            column.setData(columnData)

            options.series = ArrayList<HISeries>(listOf(column))
            // The options are set, then redraw and reload are both called so the view renders the
            // new configuration.
            viewHolder.barHighChart?.options = options
            viewHolder.barHighChart?.animation = null
            viewHolder.barHighChart?.redraw()
            viewHolder.barHighChart?.reload()
            viewHolder.barHighChart?.refreshDrawableState()
        }
    }

    /**
     * Draws results for an answered single-choice poll as a pie, hiding the radio group, list and
     * submit button. Unlike the bar chart, it does not destroy a previous chart before setting
     * options. Slices can be selected by tapping (allowPointSelect with a pointer cursor).
     */
    fun showPieChart(viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll) {
        mView.activity.runOnUiThread {
            viewHolder.radioGroup.visibility = View.GONE
            viewHolder.list.visibility = View.GONE
            viewHolder.button.visibility = View.GONE
            viewHolder.pieHighChart?.visibility = View.VISIBLE
            viewHolder.pieHighChart?.requestFocus()

            val options = HIOptions()
            val plotOptions = HIPlotOptions()
            val pie = HIPie()
            plotOptions.pie = pie
            plotOptions.pie.allowPointSelect = true
            plotOptions.pie.cursor = "pointer"
            options.plotOptions = plotOptions

            val credits = HICredits()
            credits.enabled = false
            options.credits = credits

            val navigation = HINavigation()
            navigation.enabled = false
            options.navigation = navigation

            val exporting = HIExporting()
            exporting.enabled = false
            options.exporting = exporting

            val chartTitle = HITitle()
            chartTitle.text = ""
            options.title = chartTitle

            val series = HIPie()
            series.color = HIColor.initWithHexValue("#eb4034")

            val columnData = ArrayList<HashMap<String, Any>>()
            quickPoll.result?.forEach { result ->
                val map = HashMap<String, Any>()
                // A slice needs a positive count, an answer id and a message; others are skipped.
                if (result.count > 0 && result.answerId != null && result.answerMessage != null) {
                    map["name"] = result.answerMessage!!
                    // sliced false keeps every slice attached to the pie at first draw.
                    map["sliced"] = false
                    map["y"] = result.count
                    columnData.add(map)
                }
            }
            val tooltip = HITooltip()
            tooltip.headerFormat = ""
            // Shows each slice's share with one decimal: counts 3 and 1 give 75.0% and 25.0%.
            tooltip.pointFormat = "{point.name}: <b>{point.percentage:.1f}%</b><br/>"
            options.tooltip = tooltip
            series.setData(columnData)

            options.series = ArrayList<HISeries>(Collections.singletonList(series))

            viewHolder.pieHighChart?.options = options
            viewHolder.pieHighChart?.animation = null
            viewHolder.pieHighChart?.refreshDrawableState()
        }
    }

    /**
     * Picks what a poll card shows. If result is non-null and either empty or the poll reports
     * itself empty, a "no response yet" message is shown. A null result skips that check. An
     * answered poll shows the server message if the poll asks for one, otherwise a pie chart for
     * single choice or a bar chart for multiple choice. An unanswered poll shows radio buttons or
     * a list to answer. A poll that is neither single nor multiple choice shows only its question.
     */
    fun showQuickPoll(viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll) {
        viewHolder.quickPollQuestion.text = quickPoll.question?.message
        if (quickPoll.result != null && (quickPoll.result?.isEmpty() == true || quickPoll.isEmpty())) {
            showEmptyQuickPollMessage(viewHolder)
            return
        }
        if (quickPoll.isAnswered()) {
            if (quickPoll.showMessage()) {
                showQuickPollMessage(viewHolder, quickPoll)
            } else if (quickPoll.isSingleChoice()) {
                showPieChart(viewHolder, quickPoll)
            } else if (quickPoll.isMultipleChoice()) {
                showBarChart(viewHolder, quickPoll)
            }
        } else {
            if (quickPoll.isSingleChoice()) {
                showSingleChoiceQuickPoll(viewHolder, quickPoll)
            } else if (quickPoll.isMultipleChoice()) {
                showMultipleChoice(viewHolder, quickPoll)
            }
        }
    }

    /**
     * With empty or null content, only the header holder is touched: it is collapsed and every
     * other holder is left unbound. Position 0 binds the carousel, and every other position binds
     * content[position - 1] in the branch matching its view type.
     */
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mView.content.isNullOrEmpty()) {
            if (holder is ActivitiesAdapter.FeaturedViewHolder) {
                holder.carouselLayout.visibility = View.GONE
                // Zero height together with GONE makes the header take no space.
                holder.carouselLayout.layoutParams.height = 0
            }
            return
        }

        if (position == 0) {
            holder as ActivitiesAdapter.FeaturedViewHolder
            Logger.i("onBindViewHolder", "position $position")

            // On the first header bind the featured adapter is built, and the carousel's item view
            // cache is set to 0.
            if (featuredAdapter == null) {
                featuredAdapter = FeaturedAdapter(mView.featuredContent, mView.activity)
                holder.carousel.setItemViewCacheSize(0)
            }

            // An empty featured list collapses the header; otherwise its height is restored to
            // WRAP_CONTENT, since a recycled header may have been set to 0 before.
            if (featuredAdapter?.itemCount == 0) {
                holder.carouselLayout.visibility = View.GONE
                holder.carouselLayout.layoutParams.height = 0
            } else {
                holder.carouselLayout.visibility = View.VISIBLE
                holder.carouselLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            holder.carousel.adapter = featuredAdapter
            holder.featuredTextView.visibility = View.VISIBLE
            holder.titleTextView.visibility = View.VISIBLE

            // Refreshes the carousel on every header bind so it reflects the current
            // featuredContent.
            featuredAdapter?.notifyDataSetChanged()
            holder.carousel.invalidate()

        } else if (position > 0) {
            val bean = mView.content!![position - 1]
            // The view type is worked out again with the same rules used when the holder was
            // created, so each cast below matches the holder's class.
            if (getItemViewType(position) == R.layout.quick_poll) {
                val viewHolder = holder as ActivitiesAdapter.QuickPollViewHolder
                // Clears whatever an earlier poll left in this recycled holder before the new poll
                // is drawn.
                viewHolder.resetView()
                // Stamps the poll with its row's id. The submit calls send this as
                // contentModuleId, and the radio listener copies it into the selected answer.
                bean.quickPoll?.contentModuleId = bean.id
                showQuickPoll(viewHolder, bean.quickPoll!!)

            } else if (getItemViewType(position) == R.layout.activity_list_mod_item || getItemViewType(position) == R.layout.activity_list_mod_item_text_only) {
                val viewHolder = holder as ActivitiesAdapter.ModActivityViewHolder
                // Stores the bound activity on the holder so the event handlers below can match
                // events to this card.
                viewHolder.activity = bean

                viewHolder.postsTextView?.visibility = View.GONE
                if (bean.type == ActivityType.MOD) {
                    // For moderated cards the click target depends on the first content's
                    // widgetBlurb. A blurb containing "multi-prompt-activity" opens as a
                    // multi-prompt, and one containing "randomized" also sets randomSteps.
                    val onClickListener = View.OnClickListener {
                        Logger.i(
                            TAG,
                            String.format("setOnClickListener comments :%s", bean.contents!![0].widgetBlurb)
                        )
                        onActivityClicked(bean.contents!![0].id.toString(),
                            bean.contents!![0].widgetBlurb?.contains("multi-prompt-activity") == true,
                            bean.contents!![0].widgetBlurb?.contains("randomized") == true
                        )
                    }
                    viewHolder.titleTextView.text = bean.contents!![0].title

                    viewHolder.commentsTextView.visibility =
                        if (MyPreferences.isHidingCardIcons == true) View.GONE else View.VISIBLE
                    // The comment count is shown through HtmlHelper, and tapping it opens the
                    // detail screen rather than the multi-prompt path.
                    if (bean.contents!![0].commentCount.toString().isNotEmpty()) {
                        viewHolder.commentsTextView.text = HtmlHelper.fromHtml(bean.contents!![0].commentCount.toString())

                        viewHolder.commentsTextView.setOnClickListener { onCommentsClicked(bean.contents!![0]) }
                    }
                    // Points show only when rewards are enabled and points are non-null. A value
                    // of 50 is shown as "50", and 0 is shown as "Unlimited". The forum and project
                    // branches below skip the rewards check.
                    if (MyPreferences.isRewardsEnabled() && bean.contents!![0].points != null) {
                        val points = if (bean.contents!![0].points?.toInt() != 0) {
                            bean.contents!![0].points.toString()
                        } else {
                            "Unlimited"
                        }
                        viewHolder.pointsTextView.text = points
                        viewHolder.pointsTextView.visibility =
                            if (MyPreferences.isHidingCardIcons == true) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                    } else {
                        viewHolder.pointsTextView.visibility = View.GONE
                    }
                    viewHolder.likesTextView.visibility = if (MyPreferences.isHidingCardIcons == true) View.GONE else View.VISIBLE
                    val likesCount = bean.contents!![0].likeCount.toString()
                    viewHolder.likesTextView.text = likesCount

                    if (viewHolder.coverImageView != null) {
                        loadActivityCoverImage(bean.contents!![0].widgetCover, viewHolder.coverImageView!!)
                        viewHolder.coverImageView!!.visibility = View.VISIBLE
                    }

                    // With isTopic, the first topic's name is used; otherwise the category name.
                    // Both are uppercased, and a missing topic or category leaves the subtitle
                    // null.
                    viewHolder.subTitleTextView.text =
                        if (mView.adapter.isTopic == true) {
                            bean.contents!![0].topics?.firstOrNull()?.name?.uppercase()
                        } else {
                            bean.contents!![0].category?.name?.uppercase()
                        }

                    // Width is reset to 0 on every bind so a recycled holder does not keep
                    // MATCH_PARENT from an earlier card. Only a card without a cover widens to
                    // MATCH_PARENT and hides the cover card and the divider.
                    viewHolder.contentLayout?.layoutParams?.width = 0
                    if (bean.contents!![0].widgetCover == null) {
                        viewHolder.coverImageCard?.visibility = View.GONE
                        viewHolder.verticalLine?.visibility = View.GONE
                        viewHolder.contentLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    // The same listener goes on the whole card, the title and the cover, so any of
                    // them opens the item.
                    viewHolder.view.setOnClickListener(onClickListener)
                    viewHolder.titleTextView.setOnClickListener(onClickListener)
                    viewHolder.coverImageView?.setOnClickListener(onClickListener)

                } else if (bean.type == ActivityType.USER) {

                    // should be showing forums
                    viewHolder.titleTextView.text = bean.title
                    viewHolder.subTitleTextView.text = HtmlHelper.fromHtml(bean.description)

                    if (viewHolder.coverImageView != null) {
                        loadActivityCoverImage(bean.widgetCover, viewHolder.coverImageView!!)
                        viewHolder.coverImageView!!.visibility = View.VISIBLE
                    }

                    // The post count shows contentCount, visible unless card icons are hidden.
                    viewHolder.postsTextView?.visibility = View.GONE
                    viewHolder.postsTextView?.apply {
                        visibility = if (MyPreferences.isHidingCardIcons == true) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                        text = bean.contentCount.toString()
                    }
                    viewHolder.coverImageView?.visibility = View.VISIBLE
                    viewHolder.contentLayout?.layoutParams?.width = 0
                    if (bean.widgetCover == null) {
                        viewHolder.coverImageCard?.visibility = View.GONE
                        viewHolder.contentLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    // The same 0-means-"Unlimited" rule as moderated cards applies, but without
                    // the rewards check.
                    if (bean.points != null) {
                        val points = if (bean.points?.toInt() != 0) {
                            bean.points.toString()
                        } else {
                            "Unlimited"
                        }
                        viewHolder.pointsTextView.text = points
                        viewHolder.pointsTextView.visibility =
                            if (MyPreferences.isHidingCardIcons == true) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                    } else {
                        viewHolder.pointsTextView.visibility = View.GONE
                    }

                    // Likes stay hidden unless the forum has contents; then the first content's
                    // like count is shown.
                    viewHolder.likesTextView.visibility = View.GONE
                    if (!bean.contents.isNullOrEmpty()) {
                        val likesCount = bean.contents!![0]?.likeCount.toString()
                        if (likesCount != null) {
                            viewHolder.likesTextView.text = likesCount
                            viewHolder.likesTextView.visibility = if (MyPreferences.isHidingCardIcons == true) View.GONE else View.VISIBLE
                        }
                    }
                    // Forum cards never show a comment count.
                    viewHolder.commentsTextView.visibility = View.GONE

                    val onClickListener = View.OnClickListener {
                        Logger.i(TAG, "setOnClickListener comments")
                        onMemberForumClicked(bean.id.toString())
                    }
                    // The subtitle shows the member forums label from MyPreferences.
                    viewHolder.subTitleTextView.text = MyPreferences.getMemberForumsLabel()
                    viewHolder.view.setOnClickListener(onClickListener)
                    viewHolder.titleTextView.setOnClickListener(onClickListener)
                    viewHolder.coverImageView?.setOnClickListener(onClickListener)
                    viewHolder.titleTextView.rootView.setOnClickListener(onClickListener)
                } else if ( bean.type == ActivityType.ISSUE_TRACKING) {
                    // Builds a ProjectModel from the activity's own fields. The id becomes
                    // projectId, the name becomes the title, and the cover becomes the cover
                    // image's downloadUrl. goToProject then sends it on as JSON.
                    val onClickListener = View.OnClickListener {
                        val model = ProjectModel()
                        model.projectId = bean.id
                        model.title = bean.name
                        model.coverImage = ProjectModel.CoverImage()
                        model.coverImage?.downloadUrl = bean.widgetCover
                        model.description = bean.description
                        goToProject(model)
                    }
                    viewHolder.titleTextView.text = bean.name
                    viewHolder.subTitleTextView.text = MyPreferences.getTestProjectsLabel()
                    // Logs the full cover URL built from the base URL.
                    Log.i(TAG, "Issue tracking: " + URLHelper.constructUrlFromBaseUrl(bean.widgetCover))
                    if (viewHolder.coverImageView != null) {
                        loadActivityCoverImage(bean.widgetCover, viewHolder.coverImageView!!)
                    }
                    viewHolder.coverImageView?.visibility = View.VISIBLE
                    viewHolder.contentLayout?.layoutParams?.width = 0
                    // Here the cover image view itself is hidden, not the cover card as in the
                    // other branches.
                    if (bean.widgetCover == null) {
                        viewHolder.coverImageView?.visibility = View.GONE
                        viewHolder.contentLayout?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    if (bean.points != null) {
                        val points = if (bean.points?.toInt() != 0) {
                            bean.points.toString()
                        } else {
                            "Unlimited"
                        }
                        viewHolder.pointsTextView.text = points
                        viewHolder.pointsTextView.visibility =
                            if (MyPreferences.isHidingCardIcons == true) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                    } else {
                        viewHolder.pointsTextView.visibility = View.GONE
                    }
                    // Project cards never show comment or like counts.
                    viewHolder.commentsTextView.visibility = View.GONE
                    viewHolder.likesTextView.visibility = View.GONE

                    viewHolder.titleTextView.setOnClickListener(onClickListener)
                    viewHolder.coverImageView?.setOnClickListener(onClickListener)
                    viewHolder.view.setOnClickListener(onClickListener)
                }

                // The divider above the icons is hidden when card icons are hidden, or when all
                // three of likes, comments and points are gone. For example, a forum card with no
                // contents and null points hides all three, so the line goes too.
                viewHolder.horizontalLine?.visibility = if (MyPreferences.isHidingCardIcons == true) View.GONE else View.VISIBLE
                if (viewHolder.likesTextView.visibility == View.GONE &&
                    viewHolder.commentsTextView.visibility == View.GONE &&
                    viewHolder.pointsTextView.visibility == View.GONE
                ) {
                    viewHolder.horizontalLine?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Fills the holder's answer list with the question's answers, which must be non-null. The
     * submit button passes whatever mAdapter.list holds at tap time.
     */
    fun showMultipleChoice(viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll) {
        viewHolder.list.visibility = View.VISIBLE
        viewHolder.button.visibility = View.VISIBLE

        viewHolder.mAdapter?.setContent(quickPoll.question?.answers!!)
        viewHolder.mAdapter?.notifyDataSetChanged()

        viewHolder.button.setOnClickListener {
            val userAnswers = viewHolder.mAdapter?.list
            onSubmitMultipleChoiceQuickPoll(viewHolder, quickPoll, userAnswers!!)
        }
    }

    /**
     * Builds one radio row per answer, with radio id = position (0, 1, 2, ...) so radioGroup.check
     * can find it. Each answer is serialized into the button's tag. A tap parses that tag into a
     * new ProfileAnswersBean, so quickPollAnswer is a copy, not the answer object itself.
     */
    fun showSingleChoiceQuickPoll(viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll) {
        var index = 0
        viewHolder.radioGroup.visibility = View.VISIBLE
        viewHolder.button.visibility = View.VISIBLE
        quickPoll.question?.answers!!.forEach { answer ->
            val layoutParams = RadioGroup.LayoutParams(mView.activity, null)
            val layout = mView.activity.layoutInflater.inflate(
                R.layout.quick_poll_answer_radio_button, null
            ) as LinearLayout
            val radioButton = layout.findViewById<RadioButton>(R.id.checkBox)
            val editText = layout.findViewById<TextView>(R.id.editText)
            editText.visibility = View.GONE
            val dimension = mView.activity.resources.getDimension(R.dimen.checkbox_margin_top).toInt()
            layoutParams.setMargins(0, dimension, 0, dimension)
            radioButton.layoutParams = layoutParams
            val gson = GsonBuilder().create()
            radioButton.tag = String.format("%s", gson.toJson(answer))
            radioButton.id = index
            radioButton.text = answer.message
            // An answer needing text hides the radio label and shows the answer message in the
            // text field. The field is prefilled only when answerValue is non-empty, preferring an
            // earlier textInput over answerValue.
            if (answer.textRequired) {
                radioButton.text = ""
                editText.text = answer.message
                editText.visibility = View.VISIBLE
                // This comparison is true only when answerValue is non-null and non-empty.
                if (answer.answerValue?.isNullOrEmpty() == false) {
                    answer.textInput?.let { reply ->
                        editText.text = reply
                    } ?: run {
                        answer.answerValue?.let { value ->
                            editText.text = value
                        }
                    }
                }
                // keep the typed text on the answer and on the currently selected answer
                editText.addTextChangedListener(onTextChanged = { text, _, _, _ ->
                    answer.textInput = text?.toString()
                    if (quickPollAnswer?.id == answer.id) {
                        // quickPollAnswer is a copy parsed from the tag, so typed text has to be
                        // copied to it here; the id check limits this to the selected answer.
                        quickPollAnswer?.textInput = text?.toString()
                    }
                })
                // The first focus change clears the prefilled text, then removes the listener so
                // later focus changes keep what was typed.
                editText.setOnFocusChangeListener { _, _ ->
                    editText.text = ""
                    editText.onFocusChangeListener = null
                }
            }
            viewHolder.let { holder ->
                holder.radioGroup.addView(layout)
                // Checks the tapped button, replaces the shared selection with this answer's copy,
                // and stamps it with the poll's contentModuleId. For text answers it also opens
                // the keyboard and focuses the field.
                radioButton.setOnClickListener { clickedView ->
                    radioButton.isChecked = true
                    holder.radioGroup.check(radioButton.id)
                    quickPollAnswer = gson.fromJson(radioButton.tag.toString(), ProfileAnswersBean::class.java)
                    quickPollAnswer?.contentModuleId = quickPoll.contentModuleId
                    if (answer.textRequired) {
                        KeyboardHelper.showKeyboard(mView.activity, clickedView)
                        editText.requestFocus()
                    }
                }
            }
            index++
        }

        // A tap does nothing unless a selection exists and belongs to this poll's question. This
        // stops a choice made in another poll card from being sent here.
        viewHolder.button.setOnClickListener {
            val quickAnswer = quickPollAnswer
            if (quickAnswer != null && quickAnswer.questionId == quickPoll.question?.id) {
                KeyboardHelper.hideSoftKeyboard(mView.activity)
                onSubmitSingleChoiceQuickPoll(viewHolder, quickPoll, quickAnswer)
            }
        }
    }

    /**
     * Hides every input and shows the "no response yet" text in the thanks area.
     */
    fun showEmptyQuickPollMessage(viewHolder: ActivitiesAdapter.QuickPollViewHolder) {
        viewHolder.list.visibility = View.GONE
        viewHolder.radioGroup.visibility = View.GONE
        viewHolder.button.visibility = View.GONE
        viewHolder.thanksMessage?.visibility = View.VISIBLE
        viewHolder.thanksMessage?.text = mView.activity.getString(R.string.no_response_yet)
    }

    /**
     * Hides every input and shows the server's message for the poll in the thanks area.
     */
    fun showQuickPollMessage(viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll) {
        viewHolder.list.visibility = View.GONE
        viewHolder.radioGroup.visibility = View.GONE
        viewHolder.button.visibility = View.GONE
        viewHolder.thanksMessage?.visibility = View.VISIBLE
        viewHolder.thanksMessage?.text = quickPoll.message
    }

    /**
     * Builds a lowercase "#rrggbb" string, padding each channel to two hex digits and dropping
     * alpha. For example, red 10, green 128 and blue 255 give "#0a80ff".
     */
    fun toRGBString(color: Int): String {
        val red = Integer.toHexString(Color.red(color))
        val green = Integer.toHexString(Color.green(color))
        val blue = Integer.toHexString(Color.blue(color))
        return "#" + (if (red.length == 1) "0$red" else red) +
                (if (green.length == 1) "0$green" else green) +
                (if (blue.length == 1) "0$blue" else blue)
    }

    /**
     * Works on one channel from 0 to 255, reducing it by the given fraction of itself and clamping
     * at 0. For example, 200 with 0.25 gives 150.
     */
    fun darkenColor(color: Int, fraction: Float): Int {
        return Math.max((color - color * fraction).toInt(), 0)
    }

    /**
     * Raises one channel by the fraction of itself and clamps at 255: 200 with 0.5 gives 300,
     * clamped to 255. A channel at 0 stays 0, so pure black cannot be lightened.
     */
    fun lightenColor(color: Int, fraction: Float): Int {
        return Math.min(color + (color * fraction).toInt(), 255)
    }

    /**
     * Lightens red, green and blue separately and keeps the original alpha.
     */
    fun lighter(color: Int, factor: Float): Int {
        var red = Color.red(color)
        var green = Color.green(color)
        var blue = Color.blue(color)
        red = lightenColor(red, factor)
        green = lightenColor(green, factor)
        blue = lightenColor(blue, factor)
        val alpha = Color.alpha(color)
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Darkens red, green and blue separately and keeps the original alpha.
     */
    fun darken(color: Int, fraction: Float): Int {
        var red = Color.red(color)
        var green = Color.green(color)
        var blue = Color.blue(color)
        red = darkenColor(red, fraction)
        green = darkenColor(green, fraction)
        blue = darkenColor(blue, fraction)
        val alpha = Color.alpha(color)
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * While loading, the spinner shows and the button dims to 40% and is disabled, so a second tap
     * cannot send the answer twice.
     */
    fun onLoadingQuickPollButton(viewHolder: ActivitiesAdapter.QuickPollViewHolder, isLoading: Boolean) {
        viewHolder.smallProgressBar?.visibility = if (isLoading) {
            View.VISIBLE
        } else {
            View.GONE
        }
        viewHolder.button.alpha = if (isLoading) {
            0.4f
        } else {
            1f
        }
        viewHolder.button.isEnabled = !isLoading
    }

    /**
     * Sends only when the list is non-empty and its first answer belongs to this poll's question;
     * otherwise nothing happens. Selected ids are joined with commas, for example ids 4 and 7 give
     * "4,7". Typed text for text answers goes into answerData keyed by answer id. The JSON has
     * questionId, answerIds, contentModuleId and, only when some text was typed, answerData.
     */
    fun onSubmitMultipleChoiceQuickPoll(
        viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll, quickPollAnswer: List<ProfileAnswersBean>
    ) {
        if (quickPollAnswer.isNotEmpty() && quickPollAnswer[0].questionId == quickPoll.question?.id) {
            val stringBuilder = StringBuilder()
            val answerData = LinkedHashMap<String, Any?>()
            val map = LinkedHashMap<String, Any?>()
            quickPollAnswer.forEach { answer ->
                stringBuilder.append(answer.id.toString())
                stringBuilder.append(",")
                // A text answer with neither typed text nor a stored answerValue stops the whole
                // submit with a toast, before the loading state is set.
                if (answer.textRequired &&
                    (answer.textInput.isNullOrEmpty() && answer.answerValue.isNullOrEmpty())
                ) {
                    Toast.makeText(
                        mView.activity,
                        mView.activity.getString(R.string.please_complete_all_required_fields),
                        Toast.LENGTH_LONG
                    ).show()
                    // forEach is inline, so this return leaves onSubmitMultipleChoiceQuickPoll
                    // itself, not just this lambda.
                    return
                }
                // An answer complete only through its stored answerValue passes the check above
                // but adds nothing to answerData.
                if (answer.textRequired && !answer.textInput.isNullOrEmpty()) {
                    answerData[answer.id.toString()] = answer.textInput ?: ""
                }
            }
            onLoadingQuickPollButton(viewHolder, true)
            // The list is known to be non-empty here, so there is always a trailing comma to
            // remove.
            val answerIds = stringBuilder.deleteCharAt(stringBuilder.length - 1)
            map["questionId"] = quickPoll.question?.id.toString()
            map["answerIds"] = answerIds.toString()
            map["contentModuleId"] = quickPoll.contentModuleId.toString()
            if (answerData.isNotEmpty()) {
                map["answerData"] = answerData
            }
            val jsonBody = Gson().toJson(map)
            val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), jsonBody)
            Logger.i(TAG, jsonBody)
            // On success, a poll that asks for a message shows it; otherwise its bar chart is
            // drawn. The returned poll then replaces the stored one, the button is re-enabled and
            // the whole list refreshes. On failure the error is logged, a toast shows its message
            // and the button is re-enabled.
            QualeVioApi.runAnyResponse(MultipleChoiceSubmitCall(requestBody))
                .subscribe({ response ->
                    Logger.i(TAG, "response: " + String.format("%s", JsonHelper.convertToString(response?.quickPoll?.result)))
                    if (response?.quickPoll?.showMessage() == true) {
                        showQuickPollMessage(viewHolder, response.quickPoll!!)
                    } else {
                        showBarChart(viewHolder, response?.quickPoll!!)
                    }
                    response.quickPoll?.let { updateAdapterWithNewPoll(it) }
                    onLoadingQuickPollButton(viewHolder, false)
                    mView.adapter.notifyDataSetChanged()
                }) { throwable ->
                    RuntimeException()
                    Log.e(TAG, "multiple choice submit failed", throwable)
                    mView.activity.runOnUiThread {
                        Toast.makeText(mView.activity, throwable.localizedMessage ?: throwable.toString(), Toast.LENGTH_LONG).show()
                    }
                    onLoadingQuickPollButton(viewHolder, false)
                }
        }
    }

    /**
     * Validates and sends one answer in the same JSON shape as the multiple-choice submit, with
     * answerIds holding a single id. A successful answer shows the server message or a pie chart.
     * The poll's question must be non-null.
     */
    fun onSubmitSingleChoiceQuickPoll(
        viewHolder: ActivitiesAdapter.QuickPollViewHolder, quickPoll: QuickPoll, quickPollAnswer: ProfileAnswersBean
    ) {
        if (quickPollAnswer.textRequired &&
            (quickPollAnswer.textInput.isNullOrEmpty() && quickPollAnswer.answerValue.isNullOrEmpty())
        ) {
            Toast.makeText(
                mView.activity,
                mView.activity.getString(R.string.please_complete_all_required_fields),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        onLoadingQuickPollButton(viewHolder, true)
        val data = LinkedHashMap<String, Any?>()
        val map = LinkedHashMap<String, Any?>()
        val questionId = quickPoll.question!!.id.toString()
        val answerId = quickPollAnswer.id.toString()
        val contentModuleId = quickPoll.contentModuleId.toString()
        // Only typed text is sent as answerData; an answer relying on answerValue is sent with its
        // id alone.
        if (quickPollAnswer.textRequired && !quickPollAnswer.textInput.isNullOrEmpty()) {
            data[answerId] = quickPollAnswer.textInput ?: ""
        }

        map["questionId"] = questionId
        map["answerIds"] = answerId
        map["contentModuleId"] = contentModuleId
        if (data.isNotEmpty()) {
            map["answerData"] = data
        }
        val jsonBody = Gson().toJson(map)
        val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), jsonBody)
        Logger.i(TAG, jsonBody)
        QualeVioApi.runAnyResponse(SingleChoiceSubmitCall(requestBody))
            .subscribe({ response ->
                Logger.i(TAG, "response: " + String.format("%s", JsonHelper.convertToString(response?.quickPoll?.result)))
                if (response?.quickPoll?.showMessage() == true) {
                    showQuickPollMessage(viewHolder, response.quickPoll!!)
                } else {
                    showPieChart(viewHolder, response?.quickPoll!!)
                }
                response.quickPoll?.let { updateAdapterWithNewPoll(it) }
                onLoadingQuickPollButton(viewHolder, false)
                mView.adapter.notifyDataSetChanged()
            }) { throwable ->
                RuntimeException()
                Log.e(TAG, "single choice submit failed", throwable)
                mView.activity.runOnUiThread {
                    Toast.makeText(mView.activity, throwable.localizedMessage ?: throwable.toString(), Toast.LENGTH_LONG).show()
                }
                onLoadingQuickPollButton(viewHolder, false)
            }
    }

    /**
     * Finds polls in the content list equal to the returned one by QuickPoll's equals and replaces
     * them with the new object. The adapter is notified once per match, and with no match nothing
     * changes.
     */
    fun updateAdapterWithNewPoll(newPoll: QuickPoll) {
        mView.content.forEachIndexed { index, bean ->
            if (bean.quickPoll?.equals(newPoll) == true) {
                mView.content[index].quickPoll = newPoll
                mView.adapter.notifyDataSetChanged()
                Logger.i(TAG, "Found quick poll: " + (newPoll.result != null))
            }
        }
    }

    /**
     * Runs when a comment is deleted. If the event id equals the string form of this card's first
     * content id, that content's commentCount is lowered by one and the new count is shown. The
     * stored count is changed as well as the text.
     */
    fun onDeleteCommentEvent(
        event: DeletedCommentEvent,
        holder: ActivitiesAdapter.ModActivityViewHolder
    ) {
        if (!holder.activity?.contents.isNullOrEmpty() && event.id?.equals(holder.activity?.contents!![0].id.toString())!!) {
            holder.activity?.contents?.get(0)?.commentCount = holder.activity?.contents?.get(0)?.commentCount!! - 1
            holder.commentsTextView.text = holder.activity?.contents?.get(0)?.commentCount.toString()
        }
    }

    /**
     * Mirrors onDeleteCommentEvent but raises the first content's comment count by one.
     */
    fun onCommentPostedEvent(
        event: CommentPostedEvent,
        holder: ActivitiesAdapter.ModActivityViewHolder
    ) {
        if (!holder.activity?.contents.isNullOrEmpty() && event.id?.equals(holder.activity?.contents!![0].id.toString())!!) {
            holder.activity?.contents?.get(0)?.commentCount = holder.activity?.contents?.get(0)?.commentCount!! + 1
            holder.commentsTextView.text = holder.activity?.contents?.get(0)?.commentCount.toString()
        }
    }

    /**
     * Runs only when the card's activity has a contentCount and its id string equals the event's
     * activityId. The count is then raised by one and shown, visible unless card icons are hidden.
     */
    fun onPostAddedEvent(
        event: NewUserPostEvent,
        holder: ActivitiesAdapter.ModActivityViewHolder
    ) {
        if (holder.activity?.contentCount != null &&
            event.activityId == holder.activity?.id.toString()
        ) {
            holder.postsTextView?.let { textView ->
                textView.visibility =
                    if (MyPreferences.isHidingCardIcons == true) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                holder.activity?.contentCount = holder.activity?.contentCount?.plus(1)
                textView.text = holder.activity?.contentCount.toString()
            }
        }
    }

    /**
     * Clears the lock for the content or forum named in the event. A MOD card matches on its first
     * content's id, and a USER card on its own id. Both require isGeoLocationEnabled to be set.
     * The card shows the unlocked icon at once, and the matching entries in mView.content are
     * marked enabled and unlocked so later binds agree.
     */
    fun onGeoUnlockEvent(
        event: GeoUnlockEvent,
        viewHolder: ActivitiesAdapter.ActivityViewHolder
    ) {
        Logger.i(TAG, String.format("onGeoUnlockEvent id: %s", viewHolder.activity?.id))

        // content event
        if (viewHolder.activity?.type == ActivityType.MOD &&
            event.id.contentEquals(viewHolder.activity!!.contents!![0].id.toString())
            && viewHolder.activity?.isGeoLocationEnabled != null
        ) {
            setShowGeoLockedContent(true, false, viewHolder)
            mView.content?.let { content ->
                content
                    .filter {
                        it.contents?.isEmpty() == false &&
                                it.contents!![0].id.toString().contentEquals(event.id)
                    }
                    .map {
                        // map is used only for these assignments; its resulting list is discarded.
                        // For MOD items both the activity's and its first content's geo maps are
                        // updated.
                        it.geoLocationMap?.geoLocationEnabled = true
                        it.geoLocationMap?.geoLocationLocked = false
                        it.contents!![0].geoLocationMap?.geoLocationEnabled = true
                        it.contents!![0].geoLocationMap?.geoLocationLocked = false
                    }
            }
            return
        }

        if (viewHolder.activity?.type == ActivityType.USER &&
            event.id.contentEquals(viewHolder.activity!!.id.toString())
            && viewHolder.activity?.isGeoLocationEnabled != null
        ) {
            setShowGeoLockedContent(true, false, viewHolder)
            mView.content?.let { content ->
                content
                    .filter { it.id.toString().contentEquals(event.id) }
                    .map {
                        it.geoLocationMap?.geoLocationEnabled = true
                        it.geoLocationMap?.geoLocationLocked = false
                    }
            }
        }
    }

    /**
     * Replaces the shown like count with the event's count when the event names this card's first
     * content; the stored likeCount is left unchanged.
     */
    fun onNewLikeEvent(
        event: NewLikeEvent,
        viewHolder: ActivitiesAdapter.ModActivityViewHolder
    ) {
        if (!viewHolder.activity?.contents.isNullOrEmpty() &&
            event.activityId.contentEquals(viewHolder.activity?.contents?.get(0)?.id.toString())
        ) {
            viewHolder.likesTextView.text = event.count.toString()
        }
    }

    /**
     * Adds the new post to the card's user content adapter. It then updates the matching activity
     * in mView.content, creating its contents list if null and appending the post unless one with
     * the same id already exists. The pager is shown at the end even when the post was a
     * duplicate.
     */
    fun onNewUserPostEvent(
        event: NewUserPostEvent,
        viewHolder: ActivitiesAdapter.UserActivityViewHolder
    ) {
        if (event.activityId.contentEquals(viewHolder.activity?.id.toString())) {
            viewHolder.userContentAdapter.addData(event.content)
            mView.content.filter { it.id.toString().contentEquals(viewHolder.activity?.id.toString()) }.map {
                if (it.contents == null) {
                    it.contents = arrayListOf()
                }
                var exists: Content? = null
                it.contents?.let { contents ->
                    for (content in contents) {
                        if (content.id == event.content.id) {
                            exists = content
                            break
                        }
                    }
                }

                if (exists == null) {
                    it.contents?.add(event.content)
                    setShowUserContentPager(viewHolder, true)
                }

                mView.adapter.notifyDataSetChanged()
            }
            setShowUserContentPager(viewHolder, true)
        }
    }

    /**
     * Shows or hides the user content pager and its indicator together.
     */
    fun setShowUserContentPager(
        holder: ActivitiesAdapter.UserActivityViewHolder, show: Boolean
    ) {
        holder.userContentPager.visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
        holder.indicator.visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun hideQuickPolls(holder: ActivitiesAdapter.ModActivityViewHolder) {

    }

    private fun showQuickPolls(holder: ActivitiesAdapter.ModActivityViewHolder) {

    }
}
