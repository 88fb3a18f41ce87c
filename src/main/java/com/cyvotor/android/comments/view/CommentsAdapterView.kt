/*
 * Declares what a comments adapter's view must provide: the CommentsAdapter, the hosting Activity,
 * a callback for newly loaded comments, and list scrolling.
 */
package com.cyvotor.android.comments.view

import android.app.Activity

import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.base.view.BaseAdapterView
import com.cyvotor.android.comments.adapter.CommentsAdapter

import java.util.ArrayList

interface CommentsAdapterView :
    BaseAdapterView<Comment> {

    val adapter: CommentsAdapter

    val activity: Activity
    
    fun onLoadedComments(loadedComments: ArrayList<Comment>,
                         clearComments: Boolean = false)
    
    fun scrollToPosition(position: Int)
}
