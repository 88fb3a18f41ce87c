/*
 * Lets code set a slide's title, description, button text and click listener.
 */
package com.cyvotor.android.login.view

import android.view.View

interface PreLoginSlidesView {

    fun setDescription(description: String)

    fun setTitle(title: String)

    fun setButtonText(text: String)

    fun setButtonListener(listener: View.OnClickListener)

}
