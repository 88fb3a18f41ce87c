/*
 * Backs a list view with strings, handing row building to a DialogAdapterPresenter that reads the
 * list and Activity back through DialogViewAdapterView. The list starts empty; count, item and id
 * all read whichever list setContent last stored.
 */
package com.cyvotor.android.dialogs.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.cyvotor.android.dialogs.presenter.DialogAdapterPresenter
import com.cyvotor.android.dialogs.view.DialogViewAdapterView

import java.util.ArrayList

class DialogAdapter(activity: Activity) : BaseAdapter(),
    DialogViewAdapterView {

    /**
     * Caches the row's text1 TextView, so a recycled row needs no second findViewById lookup.
     */
    class ViewHolder(itemView: View) {
        var dialogTextView = itemView.findViewById<TextView>(android.R.id.text1)
    }

    var mContent: ArrayList<String> = ArrayList()

    var mActivity: Activity = activity

    var mPresenter = DialogAdapterPresenter(this)

    override fun getView(position: Int, contentView: View?, parent: ViewGroup?): View {
        return mPresenter.getView(position, contentView, parent)
    }

    override fun getItem(position: Int): Any {
        return mContent[position]
    }

    /**
     * The id is just the position, so row 3 has id 3.
     */
    override fun getItemId(item: Int): Long {
        return item.toLong()
    }

    override fun getCount(): Int {
        return mContent.size
    }

    override fun getContent(): ArrayList<String> {
        return mContent
    }

    /**
     * Keeps the caller's list reference, so the caller's later edits to that list show through
     * here.
     */
    fun setContent(content: ArrayList<String>) {
        mContent = content
    }

    override fun getActivity(): Activity {
        return mActivity
    }
}
