/*
 * Lists Survey items in a RecyclerView, while a presenter creates and binds the rows. The adapter
 * owns the list and exposes it, along with the activity, through ActivitySurveysAdapterView. Each
 * ViewHolder keeps its row views and subscribes to the Otto bus while attached. It forwards
 * FinishedSurveyEvent, together with itself, to the shared presenter. setData appends and
 * notifies, and clearData empties the list without notifying, so replacing the content means
 * calling clearData and then setData.
 */
package com.cyvotor.android.activity.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.activity.presenter.ActivitySurveysAdapterPresenter
import com.cyvotor.android.activity.view.ActivitySurveysAdapterView
import com.cyvotor.android.api.model.Survey
import com.cyvotor.android.events.FinishedSurveyEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.squareup.otto.Subscribe

class ActivitySurveysAdapter(activity: Activity) : RecyclerView.Adapter<ActivitySurveysAdapter.ViewHolder>(),
    ActivitySurveysAdapterView {

    val mActivity: Activity
    var mContent: ArrayList<Survey>
    var mPresenter: ActivitySurveysAdapterPresenter

    init {
        mActivity = activity
        mContent = ArrayList<Survey>()
        // mContent is set before the presenter is built, so surveys already returns a list if the
        // presenter reads it during construction.
        mPresenter = ActivitySurveysAdapterPresenter(this)
    }

    /**
     * The holder takes the adapter's presenter so that bus events can be sent back to it along
     * with this holder.
     */
    class ViewHolder(presenter: ActivitySurveysAdapterPresenter, itemView: View) : RecyclerView.ViewHolder(itemView) {

        val TAG = "ActivitySurveysAdapter ViewHolder"
        /**
         * survey starts as null. The log lines use survey?.title, so a holder without a survey
         * logs the text "null".
         */
        var survey: Survey? = null
        var titleTextView: TextView
        var subTitleTextView: TextView
        var actionTextView: TextView
        var completedSurveyLayout: LinearLayout
        var actionLayout: View
        var takenText: TextView
        var arrow: ImageView

        var mPresenter: ActivitySurveysAdapterPresenter

        init {
            mPresenter = presenter
            Logger.i(TAG, "Registered")
            titleTextView = itemView.findViewById(R.id.titleTextView) as TextView
            subTitleTextView = itemView.findViewById(R.id.subTitleTextView) as TextView
            actionTextView = itemView.findViewById(R.id.actionTextView) as TextView
            completedSurveyLayout = itemView.findViewById(R.id.completedSurveyLayout) as LinearLayout
            actionLayout = itemView.findViewById(R.id.actionLayout) as View
            takenText = itemView.findViewById(R.id.takenText) as TextView
            arrow = itemView.findViewById<ImageView>(R.id.arrow)
        }

        /**
         * Otto finds this handler by the annotation and its single FinishedSurveyEvent parameter,
         * so it must stay public and take exactly that one argument.
         */
        @Subscribe
        public fun onSurveyFinishedEvent(event: FinishedSurveyEvent) {
            Logger.i(TAG, String.format("URL: %s", event.url))
            mPresenter.onSurveyFinishedEvent(this, event)
        }

        // The holder listens for survey events only while its view is attached
        public fun onAttached() {
            BusProvider.register(this)
            Logger.i(TAG, String.format("Registered, id:%s", survey?.title))
        }

        public fun onDetached() {
            Logger.i(TAG, String.format("onDetached, id:%s", survey?.title))
            // Otto throws IllegalArgumentException when it unregisters an object that is not
            // registered, so this must only run after onAttached has registered the holder.
            BusProvider.unregister(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return mPresenter.onCreateViewHolder(parent, viewType)
    }

    /**
     * Holders are recycled, so bus registration follows attach and detach here rather than
     * binding.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onAttached()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onDetached()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    /**
     * This does not call notifyDataSetChanged. The emptied list appears only after a later notify,
     * such as the one in setData.
     */
    fun clearData() {
        mContent.clear()
    }

    /**
     * addAll appends, so calling setData twice without clearData shows the entries twice.
     * notifyDataSetChanged then rebinds every row.
     */
    fun setData(content: ArrayList<Survey>) {
        mContent.addAll(content)
        notifyDataSetChanged()
    }

    /**
     * Returns mContent itself, so any change made through surveys also changes what getItemCount
     * and binding see.
     */
    override val surveys: ArrayList<Survey> get() {
        return mContent
    }

    override val activity: Activity get() {
        return mActivity
    }

}
