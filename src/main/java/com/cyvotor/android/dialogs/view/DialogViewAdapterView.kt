package com.cyvotor.android.dialogs.view

import android.app.Activity

/**
 * content is a mutable ArrayList, so implementers hand out a list callers can change.
 */
interface DialogViewAdapterView {

    val content: ArrayList<String>
    /**
     * Nullable; callers must check for null before using the activity.
     */
    val activity: Activity?
}
