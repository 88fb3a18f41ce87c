/*
 * Gives the gallery adapter presenter its activity, attachment list and posting flag.
 */
package com.cyvotor.android.gallery.view

import android.app.Activity
import com.cyvotor.android.api.model.Attachment
import java.util.ArrayList

interface GalleryAdapterView {
    val activity: Activity

    val content: ArrayList<Attachment>

    val postingContent: Boolean
}
