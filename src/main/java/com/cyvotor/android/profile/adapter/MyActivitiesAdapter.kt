/*
 * Lists notification entries and leaves creating and binding rows to a presenter. The adapter owns
 * the activity and the current list. The presenter is built with this adapter as its view, and it
 * can read those two values back through getActivity and getContent.
 */
package com.cyvotor.android.profile.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.NotificationBean
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.MyActivitiesAdapterPresenter
import com.cyvotor.android.profile.view.MyActivitiesAdapterView

class MyActivitiesAdapter(activity: Activity) : RecyclerView.Adapter<MyActivitiesAdapter.ViewHolder>(),
        MyActivitiesAdapterView {


    var mActivity: Activity = activity

    var mContent: ArrayList<NotificationBean> = ArrayList()

    /**
     * This is declared after mActivity and mContent, so both are already set when the presenter is
     * built with this adapter.
     */
    var mPresenter: MyActivitiesAdapterPresenter = MyActivitiesAdapterPresenter(mView = this)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var title: TextView = itemView.findViewById(R.id.myActivityTitle)

        var activityTimeText: TextView = itemView.findViewById(R.id.activityTimeText)

        var imageView : ImageView = itemView.findViewById(R.id.imageView)

        var videoIcon: ImageView = itemView.findViewById(R.id.videoIcon)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return mPresenter.onCreateViewHolder(parent,viewType)
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder,position)

    }

    fun setContent(content: ArrayList<NotificationBean>) {
        // Keeps the caller's list instance itself rather than a copy, so getContent returns that
        // same list.
        mContent = content
        notifyDataSetChanged()
    }

    override fun getActivity(): Activity {
        return mActivity
    }

    override fun getContent(): ArrayList<NotificationBean> {
        return mContent
    }
}
