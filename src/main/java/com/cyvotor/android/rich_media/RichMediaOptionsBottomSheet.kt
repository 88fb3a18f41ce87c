/*
 * A bottom sheet offering two video choices, taking a new video or picking an existing one.
 * Tapping either choice dismisses the sheet first and then forwards the choice to the listener; if
 * no listener was set, a tap only dismisses the sheet.
 */
package com.cyvotor.android.rich_media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cyvotor.android.library.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class RichMediaOptionsBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set only through setVideoOptionSelectedListener and held in a plain field, so it stays null
     * unless a caller registers one.
     */
    private var listener: VideoOptionSelectedListener? = null

    interface VideoOptionSelectedListener {
        fun onTakeVideoSelected()
        fun onPickVideoSelected()
    }

    fun setVideoOptionSelectedListener(listener: VideoOptionSelectedListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_video_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_take_video).setOnClickListener {
            // Dismissing without saving state lets the tap close the sheet even after the host has
            // saved its state; the listener is called after the dismiss request.
            dismissAllowingStateLoss()
            listener?.onTakeVideoSelected()
        }

        view.findViewById<TextView>(R.id.tv_pick_video).setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onPickVideoSelected()
        }
    }
}
