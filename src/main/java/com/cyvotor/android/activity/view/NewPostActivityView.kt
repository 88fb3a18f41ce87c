/*
 * Lets a post-creation screen report its entered title and description, and toggle its loading
 * state and post button.
 */
package com.cyvotor.android.activity.view

import com.cyvotor.android.base.view.BaseView

interface NewPostActivityView: BaseView {
    fun getPostTitle(): String
    fun getDescription(): String

    fun setShowLoading(show: Boolean)

    fun setEnablePostButton(enable: Boolean)
}
