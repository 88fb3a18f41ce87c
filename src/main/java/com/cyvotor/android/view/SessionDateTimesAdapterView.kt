/*
 * The contract a host fills for a session time-slot list: the backing TimeSlot list, its Activity
 * and the RecyclerView adapter.
 */
package com.cyvotor.android.view

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.adapter.SessionDateTimesAdapter
import com.cyvotor.android.api.model.TimeSlot
import java.util.ArrayList

interface SessionDateTimesAdapterView {
    val content: ArrayList<TimeSlot>
    val activity: Activity
    val adapter: RecyclerView.Adapter<SessionDateTimesAdapter.ViewHolder>
}
