/*
 * Builds or reuses one dialog row and fills its TextView with the string at that position in the
 * view's content.
 */
package com.cyvotor.android.dialogs.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyvotor.android.dialogs.adapter.DialogAdapter
import com.cyvotor.android.dialogs.view.DialogViewAdapterView
import com.cyvotor.android.library.R

class DialogAdapterPresenter(var mView: DialogViewAdapterView) {

    fun getView(position: Int, contentView: View?, parent: ViewGroup?): View {
        val content = mView.getContent()[position]

        val holder: DialogAdapter.ViewHolder

        val view: View

        // A new row is inflated from dialog_view_item and its ViewHolder is stored as the tag, so
        // a recycled row can fetch the holder later.
        if (contentView == null) {
            view = LayoutInflater.from(mView.getActivity()).inflate(R.layout.dialog_view_item, null)

            holder = DialogAdapter.ViewHolder(view)

            view.tag = holder

        } else {

            view = contentView

            // A recycled row must carry the ViewHolder set above, or this cast fails.
            holder = contentView.tag as DialogAdapter.ViewHolder

        }

        holder.dialogTextView.text = content

        return view
    }
}
