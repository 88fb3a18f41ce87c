/*
 * Feeds a spinner with issue types, each shown as the lower-cased name of its type. The displayed
 * text and getItem use the same lower-casing, so they match. getPosition finds an entry by
 * equality.
 */
package com.cyvotor.android.issue_tracking.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

import com.cyvotor.android.api.model.IssueTypeWrapper

class IssuesTypesSpinnerAdapter(private var activity: Activity) : BaseAdapter() {

    private var issueTypes= ArrayList<IssueTypeWrapper>()
    private var projectId:Int?=null

    fun setContent(content:List<IssueTypeWrapper>){
        // Appends to the list rather than replacing it, so calling this twice with the same list
        // shows every entry twice.
        issueTypes.addAll(content)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return issueTypes.size
    }

    override fun getItem(position: Int): Any {
        // Returns the lower-cased type name instead of the wrapper, and returns an empty string
        // when the type is null.
        issueTypes[position].type?.toString()?.lowercase()?.let {
            return it
        }
        return ""
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            //Inflate the view
            val view = LayoutInflater.from(activity).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            val item: IssueTypeWrapper = issueTypes[position]

            view.findViewById<CheckedTextView>(android.R.id.text1).text = (item.type?.toString()?.lowercase())
            return view

    }

    fun getContent():List<IssueTypeWrapper>{
        return issueTypes
    }

    fun getPosition(type: IssueTypeWrapper): Int {
        // Returns -1 when no element equals type.
        return issueTypes.indexOf(type)
    }


}
