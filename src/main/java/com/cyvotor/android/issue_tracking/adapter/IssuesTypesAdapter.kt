/*
 * Gives a ViewPager2 one IssuesFragment page per issue type, and puts the page settings into each
 * fragment's arguments. setContent stores the types and project id, notifies the pager, and asks
 * every fragment still alive to reload. The adapter keeps its own list of the fragments it created
 * and removes destroyed ones from it before use.
 */
package com.cyvotor.android.issue_tracking.adapter

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.cyvotor.android.api.model.IssueTypeWrapper
import com.cyvotor.android.issue_tracking.IssuesFragment

/**
 * If fm is null, the !! throws a NullPointerException.
 */
class IssuesTypesAdapter(private var activity: Activity, fm: FragmentActivity?) : FragmentStateAdapter(fm!!) {

    private var issueTypes= ArrayList<IssueTypeWrapper>()
    private var projectId:Int?=null
    private val fragments = ArrayList<IssuesFragment>()

    override fun getItemCount(): Int {
        return issueTypes.size
    }

    override fun createFragment(position: Int): Fragment {
        val args = Bundle()
        // A null project id is passed as 0.
        args.putInt("projectId", projectId?:0)
        // Page 0 gets no issueTypeId and gets myTicketsEnabled false. Any other page gets its
        // type's id, when present, and true. For example, page 0 is false and page 1 is true.
        if(position!=0) issueTypes[position].issueTypeId?.toInt()?.let { args.putInt("issueTypeId", it) }
        args.putBoolean("myTicketsEnabled", if(position!=0) true else false)
        args.putString("markerColor", issueTypes[position].markerColor)
        val fragment = IssuesFragment()
        fragment.arguments = args
        fragments.removeAll { it.lifecycle.currentState == Lifecycle.State.DESTROYED }
        fragments.add(fragment)
        return fragment

    }

    fun setContent(content:List<IssueTypeWrapper>, projectId:Int?, clear:Boolean){
        this.projectId = projectId
        issueTypes.clear()
        issueTypes.addAll(content)
        notifyDataSetChanged()
        // Only fragments that are not destroyed receive reload(clear).
        fragments.removeAll { it.lifecycle.currentState == Lifecycle.State.DESTROYED }
        if(fragments.isNotEmpty()){
            fragments.forEach {
                it.reload(clear)
            }
        }
    }

    /**
     * This does not notify the pager, so the change shows only after the next notification.
     */
    fun clearContent(){
        issueTypes.clear()
    }

    fun getContent():List<IssueTypeWrapper>{
        return issueTypes
    }
}
