/*
 * Builds an AlertDialog that lists the given strings. When a row is tapped, it logs the row's
 * position and posts a DialogItemClickedEvent with that string and the caller's Bundle through
 * BusProvider.
 */
package com.cyvotor.android.dialogs.presenter

import android.os.Bundle
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog

import com.cyvotor.android.dialogs.view.IDialogView
import com.cyvotor.android.events.DialogItemClickedEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R

import java.util.ArrayList

class DialogPresenter(var mView: IDialogView) {

    val TAG = "DialogPresenter"

    fun createDialog(content: ArrayList<String>, bundle: Bundle) {

        val adapter = ArrayAdapter<String>(mView.getActivity(), R.layout.dialog_view_item)

        adapter.addAll(content)

        val dialogBuilder = AlertDialog.Builder(mView.getActivity())

        dialogBuilder.setAdapter(adapter) { dialog, which ->

            Logger.i(TAG, String.format("position: %s", which))

            // which is the tapped row's index, and the adapter holds content in the same order, so
            // which 1 picks the second string.
            val item = content[which]

            BusProvider.post(
                DialogItemClickedEvent(item,
                    bundle
                )
            )

        }

        val alertDialog = dialogBuilder.create()

        // The window may be null, so the size is set only when a window exists.
        alertDialog.window?.setLayout(600, 600)

        alertDialog.show()
    }


}
